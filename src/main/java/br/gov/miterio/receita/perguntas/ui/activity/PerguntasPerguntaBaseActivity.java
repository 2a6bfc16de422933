/*
 * Shows the questions of one list one at a time in a ViewPager, with a page counter and a checkbox
 * that marks the current question as a favourite. On resume it reruns, in the background, the
 * query the list screen used, chosen from tela, subTopico and topico. It then rebuilds the pager
 * at the remembered position. The field pos is the shared current index: atualizaIndicador sets it
 * on each page change, and verificaCheck toggles the favourite of the question at that index,
 * writing it straight to the database.
 */
package br.gov.miterio.receita.perguntas.ui.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.gov.miterio.receita.perguntas.R;
import br.gov.miterio.receita.perguntas.model.Perguntas;
import br.gov.miterio.receita.perguntas.ui.adapter.PerguntasPerguntaAdapter;

import com.alienlabz.activerecord.Model;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.List;

public abstract class PerguntasPerguntaBaseActivity extends PerguntasDefaultActivity {

    /**
     * Reloaded on every resume; the indices in pos and in the pager refer to this list.
     */
    private List<Perguntas> lista;
    private PerguntasPerguntaAdapter pagerAdapter;
    private Perguntas pergunta;

    private ViewPager viewPager;
    private UnderlinePageIndicator viewPagerIndicator;
    /**
     * Its checked state mirrors the current question's favorito flag and is refreshed by
     * atualizaIndicador.
     */
    protected CheckBox chkFavorito;
    private TextView paginacao;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_perguntas_pergunta);

        initToolBar();
        loadScreenObjects();

        // A click only needs to update the data. The box has already toggled itself, and
        // verificaCheck flips the stored flag to match.
        chkFavorito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verificaCheck(false);
            }
        });
    }

    protected void initToolBar() {
        toolBar = findViewById(R.id.myToolBar);
        setSupportActionBar(toolBar);

        toolBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if (tela != null && tela.equals("favoritos")) {
            toolBar.setSubtitle(getString(R.string.menuitem_favoritos));
        }
    }

    private void loadScreenObjects() {
        viewPager = (ViewPager) findViewById(R.id.perguntas_pager);
        viewPagerIndicator = (UnderlinePageIndicator) findViewById(R.id.perguntas_indicator);
        chkFavorito = (CheckBox) findViewById(R.id.perguntas_checkbox_favorito);
        paginacao = (TextView) findViewById(R.id.perguntas_textview_pagina);
        progressBar = findViewById(R.id.progress);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onResume() {
        super.onResume();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (tela != null && tela.equals("favoritos")) {
                    lista = Perguntas.obterPerguntasFavoritosFTS(locale);
                } else
                if (tela != null && tela.equals("busca")) {
                    lista = Perguntas.obterPerguntasPorPalavraFTS(locale, getIntent().getExtras().getString("search"));
                } else
                if (subTopico != null && !subTopico.equalsIgnoreCase("subTopico")) {
                    lista = Perguntas.obterPerguntasFTS(locale, subTopico);
                } else {
                    lista = Perguntas.obterPerguntasTopicoFTS(locale, topico);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressBar.setVisibility(View.GONE);
                // Favorites unmarked here leave the reloaded list shorter: with none left the
                // screen closes, as the list behind it does.
                if (lista.isEmpty()) {
                    finish();
                    return;
                }
                // Indicator before pager: atualizaIndicador sets the checkbox and stores `pos`. On
                // a later resume the last selected page is restored, or the last page if the list
                // is now shorter.
                atualizaIndicador(Math.min(pos, lista.size() - 1));
                // Uses the field pos, already clamped above. E.g. with pos 4 and a reload of three
                // favourites, the counter shows "3/3" and the pager opens on index 2.
                atualizaTela(pos, subTopico, topico);
            }
        }.execute();
    }

    /**
     * Flips favorito between 0 and 1 for the question at pos. Any other value is left as it is,
     * though the update still runs with it. The value and the question's _id are written through
     * UPDATE_FAVORITA, so the change is stored before any reload.
     */
    private void verificaCheck(boolean fav) {
        pergunta = lista.get(pos);
        if (pergunta.favorito == 0) {
            pergunta.favorito = 1;
        } else {
            if (pergunta.favorito == 1) {
                pergunta.favorito = 0;
            }
        }

        Model.executeSQL(Perguntas.UPDATE_FAVORITA, pergunta.favorito, pergunta._id);
    }

    private void atualizaIndicador(int i) {
        // Pages are numbered from one: index 0 of five questions reads "1/5".
        paginacao.setText((i + 1) + "/" + lista.size());

        pergunta = lista.get(i);
        if (pergunta.favorito == 1) {
            chkFavorito.setChecked(true);
        } else {
            chkFavorito.setChecked(false);
        }

        pos = i;
    }

    public void atualizaTela(int pos, String subTopico, String topico) {
        // A new adapter is built on each resume because lista is a fresh list each time.
        pagerAdapter = new PerguntasPerguntaAdapter(getSupportFragmentManager(), lista);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(pos);

        viewPagerIndicator.setViewPager(viewPager);
        viewPagerIndicator.setCurrentItem(pos);
        viewPagerIndicator.setFades(false);
        // Fading is turned off so the underline stays visible in the accent colour.
        viewPagerIndicator.setSelectedColor(getResources().getColor(R.color.ColorAccent));

        // The listener goes on the indicator, which makes itself the pager's listener in
        // setViewPager and passes page events on. Each selection moves pos and refreshes the
        // counter and the checkbox.
        viewPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            public void onPageScrollStateChanged(int state) { }
            public void onPageSelected(int position) {
                atualizaIndicador(position);
            }
        });
    }
}
