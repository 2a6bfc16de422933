/*
 * Lists question topics, or the subtopics of one topic, and opens the next screen when a row is
 * tapped. onCreate sets up the toolbar and views, shows a fragment in the topic container, and
 * hides the presentation layout and the "Iniciar" button. It then loads the list off the UI thread
 * with an AsyncTask. doInBackground stores the result in the shared field lista, and
 * onPostExecute, which runs on the UI thread after it, builds the adapter from it. A non-null
 * "subTopico" extra in the launching Intent selects subtopics of the "topico" extra; otherwise all
 * topics are loaded.
 */
package br.gov.miterio.receita.perguntas.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import br.gov.miterio.receita.perguntas.R;
import br.gov.miterio.receita.perguntas.model.Perguntas;
import br.gov.miterio.receita.perguntas.ui.adapter.PerguntasTopicoAdapter;
import br.gov.miterio.receita.rfb.util.FragmentUtil;
import br.gov.miterio.receita.rfb.util.Utils;

import java.util.List;

public abstract class PerguntasTopicoBaseActivity extends PerguntasDefaultActivity {

	private ListView listviewTopicos;
	private PerguntasTopicoAdapter adapter;
	private List<Perguntas> lista;
	private Button buttonIniciar;
	private RelativeLayout layoutApresentacao;
	private ProgressBar progressBar;
	/**
	 * Protected so subclasses can reach the fragment helper created in onCreate.
	 */
	protected FragmentUtil managerFragment;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perguntas_topico);
		initToolBar();
		loadScreenObjects();
		managerFragment = new FragmentUtil(getSupportFragmentManager());
		managerFragment.show(R.id.perguntas_topico_fragment, true);
		// Ocultando layout de apresentação
		layoutApresentacao.setVisibility(View.GONE);
		// Ocultando botão "Iniciar"
		buttonIniciar.setVisibility(View.GONE);
		// ação para abrir o tópico selecionado
		listviewTopicos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final Perguntas p = (Perguntas) listviewTopicos.getAdapter().getItem(position);
				Intent intent;

				// A nested topic screen opens only when the row's topico is not the literal
				// "topico" (case ignored) and has subtopics; every other row opens the question
				// list.
				if ( ! p.topico.equalsIgnoreCase("topico") && Perguntas.temSubTopico(locale,p.topico)) {
					intent = getPerguntasTopicoIntent();
				}else {//vai pra lista
					intent = getPerguntasListaIntent();
				}

				// The same four extras go to either screen. A non-null subTopico passed here is
				// what makes a nested screen of this class load subtopics in doInBackground.
				intent.putExtra("topico", p.topico);
				intent.putExtra("subTopico", p.subTopico);
				intent.putExtra("tela","");
				intent.putExtra("pos", position);

				startActivity(intent);
			}

		});

		// The progress bar is shown before loading starts and hidden once the adapter is set.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				progressBar.setVisibility(View.VISIBLE);
			}
			@Override
			protected Void doInBackground(Void... voids) {
				if ( getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("subTopico") != null ) {
					// busca subtopicos
					lista = Perguntas.obterSubtopicos(locale, getIntent().getExtras().getString("topico"));
				} else {
					//busca topicos
					lista = Perguntas.obterTopicos(locale);
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void arg) {
				// An empty result shows the PR002 alert instead of building a new adapter.
				if (lista.size() > 0) {
					adapter = new PerguntasTopicoAdapter(context, lista);
					adapter.notifyDataSetChanged();
				} else {
					Utils.mensagemDeAlerta(getString(R.string.alertDialogTitle), getString(R.string.alertDialogButtonPositive), context, getString(R.string.PR002));
				}
				listviewTopicos.setAdapter(adapter);
				progressBar.setVisibility(View.GONE);
			}
		}.execute();
	}

	/**
	 * The back arrow delegates to onBackPressed. The favourites subtitle appears only when tela
	 * equals "favoritos".
	 */
	protected void initToolBar(){
		toolBar = (Toolbar) findViewById(R.id.myToolBar);
		setSupportActionBar(toolBar);
		toolBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PerguntasTopicoBaseActivity.this.onBackPressed();
			}
		});
		if (tela != null)
			if (tela.equals("favoritos")) {
				toolBar.setSubtitle(getString(R.string.menuitem_favoritos));
			}
	}

	private void loadScreenObjects() {
		buttonIniciar = (Button) findViewById(R.id.perguntas_button_iniciar);
		layoutApresentacao = (RelativeLayout) findViewById(R.id.perguntas_apresentacao_layout);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		listviewTopicos = (ListView) findViewById(R.id.perguntas_listview_topico);
	}
}
