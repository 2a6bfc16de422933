// Substituto escrito para este projeto de com.baoyz.swipemenulistview.SwipeMenuListView (a
// biblioteca original não está disponível): um ListView em que deslizar uma linha para a esquerda
// mostra, à direita dela, o menu que o SwipeMenuCreator monta; deslizar para a direita o fecha.
// Tocar num botão do menu chama o OnMenuItemClickListener; se ele devolver false, o menu fecha.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {

        /**
         * index é a ordem do botão no menu; true mantém o menu aberto.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private AdaptadorMenu adaptador;
    private int posicaoAberta = INVALID_POSITION;
    private int posicaoToque = INVALID_POSITION;
    private float xToque;
    private float yToque;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        posicaoAberta = INVALID_POSITION;
        adaptador = adapter == null ? null : new AdaptadorMenu(adapter);
        super.setAdapter(adaptador);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            xToque = ev.getX();
            yToque = ev.getY();
            posicaoToque = pointToPosition((int) xToque, (int) yToque);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && posicaoToque != INVALID_POSITION) {
            float dx = ev.getX() - xToque;
            // The menu opens in one step once the horizontal move passes twice the touch slop and
            // outweighs the vertical move; the library instead moves the row with the finger as it
            // slides.
            if (Math.abs(dx) > 2 * ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > Math.abs(ev.getY() - yToque)) {
                abrir(dx < 0 ? posicaoToque : INVALID_POSITION);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Abre o menu da linha (e fecha o que estava aberto); INVALID_POSITION só fecha.
     */
    private void abrir(int posicao) {
        if (posicao != posicaoAberta && adaptador != null) {
            posicaoAberta = menuCreator == null ? INVALID_POSITION : posicao;
            adaptador.notifyDataSetChanged();
        }
    }

    private View criarMenu(final int posicao) {
        final SwipeMenu menu = new SwipeMenu();
        menuCreator.create(menu);
        LinearLayout barra = new LinearLayout(getContext());
        for (int i = 0; i < menu.itens.size(); i++) {
            SwipeMenuItem item = menu.itens.get(i);
            ImageView botao = new ImageView(getContext());
            botao.setBackground(item.background);
            if (item.icon != 0) {
                botao.setImageResource(item.icon);
            }
            botao.setScaleType(ImageView.ScaleType.CENTER);
            final int indice = i;
            botao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onMenuItemClickListener == null
                            || !onMenuItemClickListener.onMenuItemClick(posicao, menu, indice)) {
                        abrir(INVALID_POSITION);
                    }
                }
            });
            barra.addView(botao, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return barra;
    }

    /**
     * Cada linha do adapter da aplicação, com o menu ao lado quando é a linha aberta.
     */
    private class AdaptadorMenu extends BaseAdapter {

        private final ListAdapter adapter;

        AdaptadorMenu(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout linha = (LinearLayout) convertView;
            View conteudo = adapter.getView(position, linha == null ? null : linha.getChildAt(0), parent);
            if (linha == null) {
                linha = new LinearLayout(getContext());
            }
            // A linha mantém a altura que o layout dela pede.
            ViewGroup.LayoutParams params = conteudo.getLayoutParams();
            int altura = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height;
            linha.removeAllViews();
            // Opening squeezes the row's content, through the layout weight, to make room for the
            // menu, with no animation; the library slides the content sideways to uncover the
            // menu.
            linha.addView(conteudo, new LinearLayout.LayoutParams(0, altura, 1));
            if (position == posicaoAberta) {
                linha.addView(criarMenu(position), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return linha;
        }
    }
}
