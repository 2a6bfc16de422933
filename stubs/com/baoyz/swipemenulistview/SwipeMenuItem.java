// Substituto escrito para este projeto de com.baoyz.swipemenulistview.SwipeMenuItem (a biblioteca
// original não está disponível): um botão do menu que aparece ao deslizar uma linha.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

    final Context context;
    Drawable background;
    int width;
    int icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /**
     * Largura em pixels.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Drawable do ícone.
     */
    public void setIcon(int icon) {
        this.icon = icon;
    }
}
