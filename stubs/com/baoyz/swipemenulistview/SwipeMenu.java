// Substituto escrito para este projeto de com.baoyz.swipemenulistview.SwipeMenu (a biblioteca
// original não está disponível): os botões do menu de uma linha, na ordem em que são postos.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    final List<SwipeMenuItem> itens = new ArrayList<>();

    SwipeMenu() {
    }

    public void addMenuItem(SwipeMenuItem item) {
        itens.add(item);
    }
}
