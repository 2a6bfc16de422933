// Substituto escrito para este projeto de com.github.amlcurran.showcaseview.ShowcaseView (a
// biblioteca original não está disponível): uma camada escura sobre toda a janela da atividade,
// com título, texto, um botão e o contorno do que é destacado (o retângulo dado, ou um círculo em
// volta do alvo). O botão chama o OnClickListener dado, ou esconde a camada. O texto do botão vem
// do android:text do estilo, quando ele o tem.
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class ShowcaseView extends RelativeLayout {

    private final Activity activity;
    private final TextView titulo;
    private final TextView texto;
    private final Button botao;
    private final Paint contorno = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewTarget alvo;
    private boolean destaqueCircular;
    private Rect retangulo;
    private boolean esconderAoTocarFora;
    private View.OnClickListener clique;
    private OnShowcaseEventListener listener = OnShowcaseEventListener.NONE;

    private ShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        float densidade = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setBackgroundColor(Color.argb(200, 0, 0, 0));
        contorno.setStyle(Paint.Style.STROKE);
        contorno.setColor(Color.WHITE);
        contorno.setStrokeWidth(3 * densidade);

        LinearLayout bloco = new LinearLayout(activity);
        bloco.setOrientation(LinearLayout.VERTICAL);
        int espaco = (int) (24 * densidade);
        bloco.setPadding(espaco, espaco, espaco, espaco);
        titulo = new TextView(activity);
        titulo.setTextColor(Color.WHITE);
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titulo.setTypeface(Typeface.DEFAULT_BOLD);
        titulo.setVisibility(GONE);
        texto = new TextView(activity);
        texto.setTextColor(Color.WHITE);
        texto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        bloco.addView(titulo);
        bloco.addView(texto);
        RelativeLayout.LayoutParams paramsBloco = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsBloco.addRule(CENTER_VERTICAL);
        addView(bloco, paramsBloco);

        botao = new Button(activity);
        botao.setText("OK");
        botao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clique != null) {
                    clique.onClick(v);
                } else {
                    hide();
                }
            }
        });
        RelativeLayout.LayoutParams paramsBotao = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsBotao.addRule(ALIGN_PARENT_BOTTOM);
        paramsBotao.addRule(ALIGN_PARENT_RIGHT);
        int margem = (int) (12 * densidade);
        paramsBotao.setMargins(margem, margem, margem, margem);
        addView(botao, paramsBotao);
    }

    /**
     * Põe a camada sobre a janela da atividade (se ainda não está) e avisa o listener.
     */
    public void show() {
        if (getParent() == null) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        listener.onShowcaseViewShow(this);
    }

    /**
     * Tira a camada da janela, entre os avisos onShowcaseViewHide e onShowcaseViewDidHide.
     */
    public void hide() {
        listener.onShowcaseViewHide(this);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        listener.onShowcaseViewDidHide(this);
    }

    public void setButtonPosition(RelativeLayout.LayoutParams layoutParams) {
        botao.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (esconderAoTocarFora) {
                hide();
            } else {
                listener.onShowcaseViewTouchBlocked(event);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // O retângulo e o alvo estão em coordenadas da janela.
        int[] posicao = new int[2];
        getLocationInWindow(posicao);
        canvas.save();
        canvas.translate(-posicao[0], -posicao[1]);
        Point centro = alvo == null ? null : alvo.getPoint();
        if (retangulo != null) {
            canvas.drawRect(retangulo, contorno);
        } else if (destaqueCircular && centro != null) {
            canvas.drawCircle(centro.x, centro.y, 48 * getResources().getDisplayMetrics().density, contorno);
        }
        canvas.restore();
    }

    public static class Builder {

        private final ShowcaseView showcaseView;

        public Builder(Activity activity) {
            showcaseView = new ShowcaseView(activity);
        }

        public Builder setTarget(ViewTarget target) {
            showcaseView.alvo = target;
            return this;
        }

        /**
         * Destaca o alvo com um círculo.
         */
        public Builder withMaterialShowcase() {
            showcaseView.destaqueCircular = true;
            return this;
        }

        /**
         * Destaca o retângulo da view (relativo ao pai dela) deslocado para baixo e para a
         * direita, o que o leva a coordenadas da janela.
         */
        public Builder withMaterialRectShowcase(View view, int deslocamentoVertical, int deslocamentoHorizontal) {
            showcaseView.retangulo = new Rect(view.getLeft() + deslocamentoHorizontal, view.getTop() + deslocamentoVertical,
                    view.getRight() + deslocamentoHorizontal, view.getBottom() + deslocamentoVertical);
            return this;
        }

        /**
         * Destaca o retângulo dado, em coordenadas da janela.
         */
        public Builder withMaterialRectShowcase(int top, int left, int bottom, int right) {
            showcaseView.retangulo = new Rect(left, top, right, bottom);
            return this;
        }

        public Builder setContentTitle(int titleRes) {
            showcaseView.titulo.setText(titleRes);
            showcaseView.titulo.setVisibility(VISIBLE);
            return this;
        }

        public Builder setContentText(int textRes) {
            showcaseView.texto.setText(textRes);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.texto.setText(text);
            return this;
        }

        public Builder setStyle(int theme) {
            // Only android:text is read, as the button label, and every other attribute of the
            // style is ignored; the library's styles also set things such as the backdrop colour
            // and the text appearances.
            TypedArray atributos = showcaseView.activity.obtainStyledAttributes(theme, new int[]{android.R.attr.text});
            CharSequence textoBotao = atributos.getText(0);
            atributos.recycle();
            if (textoBotao != null) {
                showcaseView.botao.setText(textoBotao);
            }
            return this;
        }

        /**
         * Um toque fora do botão esconde a camada.
         */
        public Builder hideOnTouchOutside() {
            showcaseView.esconderAoTocarFora = true;
            return this;
        }

        /**
         * O que o botão faz, no lugar de esconder a camada.
         */
        public Builder setOnClickListener(View.OnClickListener onClickListener) {
            showcaseView.clique = onClickListener;
            return this;
        }

        public Builder setShowcaseEventListener(OnShowcaseEventListener showcaseEventListener) {
            showcaseView.listener = showcaseEventListener;
            return this;
        }

        /**
         * Only returns the view, which reaches the screen once show() is called; the library's
         * build() already adds the view to the window and shows it.
         */
        public ShowcaseView build() {
            return showcaseView;
        }
    }
}
