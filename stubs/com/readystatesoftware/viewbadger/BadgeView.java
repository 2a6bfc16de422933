// Substituto escrito para este projeto de com.readystatesoftware.viewbadger.BadgeView (a biblioteca
// original não está disponível): um contador (TextView) sobre a view alvo. Para isso o alvo passa
// a ficar dentro de um FrameLayout que toma o lugar (e os LayoutParams) dele no pai; o contador
// começa escondido.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    private int posicao = 2;
    private int margemHorizontal;
    private int margemVertical;

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setGravity(Gravity.CENTER);
        int espaco = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(2 * espaco, espaco, 2 * espaco, espaco);
        GradientDrawable fundo = new GradientDrawable();
        fundo.setColor(Color.RED);
        fundo.setCornerRadius(8 * espaco);
        setBackground(fundo);
        setVisibility(GONE);

        // A null target throws NullPointerException here. The library accepts a null target and
        // shows the badge on its own, not attached to any view.
        ViewGroup pai = (ViewGroup) target.getParent();
        FrameLayout moldura = new FrameLayout(context);
        int indice = pai.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        pai.removeView(target);
        pai.addView(moldura, indice, params);
        moldura.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        moldura.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        posicionar();
    }

    /**
     * 1 em cima à esquerda, 2 em cima à direita, 3 embaixo à esquerda, 4 embaixo à direita, 5 no
     * centro.
     */
    public void setBadgePosition(int posicao) {
        this.posicao = posicao;
        posicionar();
    }

    /**
     * Distâncias, em pixels, da borda lateral e da borda de cima ou de baixo do alvo.
     */
    public void setBadgeMargin(int horizontal, int vertical) {
        this.margemHorizontal = horizontal;
        this.margemVertical = vertical;
        posicionar();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void toggle() {
        setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    private void posicionar() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        switch (posicao) {
            case 1:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case 3:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case 4:
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            case 5:
                params.gravity = Gravity.CENTER;
                break;
            default:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
        }
        // The margins go on all four sides. The library sets them only on the two sides of the
        // chosen corner, and sets none when the badge is centred.
        params.setMargins(margemHorizontal, margemVertical, margemHorizontal, margemVertical);
        setLayoutParams(params);
    }
}
