// Substituto escrito para este projeto de com.baoyz.swipemenulistview.SwipeMenuCreator (a
// biblioteca original não está disponível): monta o menu de cada linha.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
