// Substituto escrito para este projeto de com.github.amlcurran.showcaseview.OnShowcaseEventListener
// (a biblioteca original não está disponível): avisos de um ShowcaseView.
package com.github.amlcurran.showcaseview;

import android.view.MotionEvent;

public interface OnShowcaseEventListener {

    /**
     * Não faz nada com os avisos.
     */
    OnShowcaseEventListener NONE = new OnShowcaseEventListener() {
        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
        }
    };

    /**
     * Começou a esconder.
     */
    void onShowcaseViewHide(ShowcaseView showcaseView);

    /**
     * Já saiu da tela.
     */
    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    void onShowcaseViewShow(ShowcaseView showcaseView);

    /**
     * Um toque fora do botão, quando ele não esconde o showcase.
     */
    void onShowcaseViewTouchBlocked(MotionEvent motionEvent);
}
