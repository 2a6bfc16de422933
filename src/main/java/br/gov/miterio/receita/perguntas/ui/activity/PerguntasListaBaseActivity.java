/*
 * Shows questions as a list in one of three ways: the favourites, the results of a search, or the
 * questions of a subtopic or topic. Each time the activity resumes, the list is queried again on a
 * background thread and a new adapter is placed on the ListView. Tapping a row opens the detail
 * screen for a result, passing the row's position and the same mode, topic, subtopic and search.
 * That screen can then repeat the query and land on the same item.
 */
package br.gov.miterio.receita.perguntas.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import br.gov.miterio.receita.perguntas.R;
import br.gov.miterio.receita.perguntas.model.Perguntas;
import br.gov.miterio.receita.perguntas.ui.adapter.PerguntasListaAdapter;

import java.util.List;

public abstract class PerguntasListaBaseActivity extends PerguntasDefaultActivity {

    /**
     * Replaced on each reload, both in the background task and in onActivityResult.
     */
    private List<Perguntas> lista;
    private PerguntasListaAdapter adapter;
    private ListView listviewPerguntas;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_perguntas_lista);

        initToolBar();
        loadScreenObjects();

        listviewPerguntas.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = getPerguntasPerguntaIntent();

                // The detail screen reloads its list with the same selection rules, so this
                // position points to the same item there.
                intent.putExtra("tela", tela);
                intent.putExtra("pos", position);

                Perguntas pergunta = (Perguntas) adapter.getItem(position);

                intent.putExtra("topico", pergunta.topico);
                intent.putExtra("subTopico", pergunta.subTopico);

                if (tela != null && tela.equals("busca")) {
                    intent.putExtra("search", getIntent().getExtras().getString("search"));
                }

                // Subclass hook, called with the tapped question before the detail screen starts.
                setActionsBeforeShow(pergunta);

                // Request code 0 is the one onActivityResult checks for.
                startActivityForResult(intent, 0);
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

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume lets changes made on the detail screen, such as unmarked
        // favourites, appear when the user comes back.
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
                // With an empty result no new adapter is made, so the previous one (none on the
                // first load) is set again.
                if (lista != null && lista.size() > 0) {
                    if (tela != null && tela.equals("busca")) {
                        adapter = new PerguntasListaAdapter(context, lista, getIntent().getExtras().getString("search"));
                    } else {
                        adapter = new PerguntasListaAdapter(context, lista);
                    }

                    adapter.notifyDataSetChanged();
                }

                listviewPerguntas.setAdapter(adapter);

                progressBar.setVisibility(View.GONE);

            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            // Only favourites mode is checked here. If the user unmarked the last favourite on the
            // detail screen, this list closes instead of showing nothing.
            if (tela != null && tela.equals("favoritos")) {
                lista = Perguntas.obterPerguntasFavoritosFTS(locale);
                if (lista.size() == 0)
                    finish();
            }
        }
    }

    private void loadScreenObjects() {
        progressBar = findViewById(R.id.progress);
        listviewPerguntas = findViewById(R.id.perguntas_listview_lista);
    }

    public abstract void setActionsBeforeShow(Perguntas perguntas);
}
