// Substituto escrito para este projeto de com.github.amlcurran.showcaseview.targets.ViewTarget (a
// biblioteca original não está disponível): a view que o ShowcaseView destaca.
package com.github.amlcurran.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

public class ViewTarget {

    private final View view;

    public ViewTarget(View view) {
        this.view = view;
    }

    public ViewTarget(int viewId, Activity activity) {
        this(activity.findViewById(viewId));
    }

    /**
     * O centro da view na janela, ou null quando não há view.
     */
    public Point getPoint() {
        if (view == null) {
            return null;
        }
        int[] posicao = new int[2];
        view.getLocationInWindow(posicao);
        return new Point(posicao[0] + view.getWidth() / 2, posicao[1] + view.getHeight() / 2);
    }
}
