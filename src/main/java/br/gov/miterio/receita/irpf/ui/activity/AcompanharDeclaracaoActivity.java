/*
 * Shows the declaration status of one taxpayer and lets the user add it to or remove it from
 * tracking with the star buttons. Tapping a list item opens that item's extract in
 * ExtratoActivity. The SituacaoDeclaracao received in the intent is shared state: onResume's task,
 * both task callbacks and the star display all read or write it. Both network tasks share one
 * progress dialog, which is created hidden in onCreate, shown in onPreExecute, hidden in
 * onPostExecute and dismissed in onDestroy. A failed task routes its exception to tratarExcecao,
 * which picks an alert message by the exception's type.
 */
package br.gov.miterio.receita.irpf.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.model.ExtratoDeclaracao;
import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;
import br.gov.miterio.receita.irpf.ui.adapter.AcompanharDeclaracaoAdapter;
import br.gov.miterio.receita.irpf.ui.task.AcompanharDeclaracaoTask;
import br.gov.miterio.receita.irpf.ui.task.ExtratoDeclaracaoTask;
import br.gov.miterio.receita.irpf.util.Analytics;
import br.gov.miterio.receita.irpf.util.Constantes;
import br.gov.miterio.receita.rfb.exception.AmbienteIndisponivelException;
import br.gov.miterio.receita.rfb.exception.ErroGenericoServidorException;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.exception.ParametrosInformadosNaoInformadosException;
import br.gov.miterio.receita.rfb.exception.TimeoutException;
import br.gov.miterio.receita.rfb.exception.UsuarioSemPermissaoDeAcessoException;
import br.gov.miterio.receita.rfb.util.CPF;
import br.gov.miterio.receita.rfb.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Classe responsavel por chamar a tela Acompanhar Declaracoes onde o usuario
 * podera adicionar uma declaracao ao Historico Acompanhar Declaracoes e ao mesmo tempo
 * consultar a situacao de cada uma de suas declaracoes
 * 
 * @modulo IRPF
 * 
 */
public class AcompanharDeclaracaoActivity extends AppCompatActivity {
	private TextView tvCpf;
	private TextView tvNome;
	private ImageButton imageviewStar;
	private ImageButton imageviewStarMark;
	private ListView listSituacaoDec;
	private AcompanharDeclaracaoAdapter adapter;
	/**
	 * Set from the "situacaoDeclaracao" intent extra in initLayout. Its acompanhamento field,
	 * where 1 means tracked, decides which star is shown and whether setFavorito includes or
	 * removes.
	 */
	private SituacaoDeclaracao situacaoDeclaracao;
	/**
	 * Read from the "registros" extra, defaulting to 0. setFavorito compares it to the tracking
	 * limit, and it is forwarded unchanged to ExtratoActivity.
	 */
	public int totalItensHistorico;

	protected Toolbar toolBar;

	/**
	 * One dialog shared by both tasks and toggled with show/hide, so it is never rebuilt per
	 * request.
	 */
	private ProgressDialog dialog;

	private String alertDialogTitle;
	private String alertDialogButtonPositive;

	/**
	 * Error texts are loaded once in loadScreenObjects so tratarExcecao can build alerts without
	 * resource lookups.
	 */
	private String simplesErro99;
	private String erro01;
	private String erro02;
	private String erroNaoPrevisto;
	private String erroSemConexao;
	private String erroTimeout;

	/**
	 * Metodo que recupera o conteudo xml, parte grafica, instanciando todos os componentes pertencentes a tela
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acompanhar_declaracao);
		Analytics.startGoogleAnalytics("Acompanhar Declaração - Relação de declarações");
		initToolBar();
		loadScreenObjects();
		// Show followed by hide creates the dialog once, kept hidden, so the task callbacks only
		// need to toggle its visibility.
		dialog = ProgressDialog.show(this, "Informação", "Processando...", true);
		dialog.hide();
		// Must run after loadScreenObjects, because it writes into tvNome and tvCpf and uses the
		// alert strings. It also sets situacaoDeclaracao before onResume's task reads its cpf.
		initLayout();
		initListeners();
	}

	protected void initToolBar(){
		toolBar = findViewById(R.id.myToolBar);
		setSupportActionBar(toolBar);
		toolBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Metodo que ira inicivar as variaveis que executarao asynctask ou
	 * AlertDialog
	 */
	private void loadScreenObjects() {
		tvCpf = findViewById(R.id.tv_cabecalho_cpf);
		tvNome = findViewById(R.id.tv_cabecalho_nome);
		imageviewStar = findViewById(R.id.image_star);
		imageviewStarMark = findViewById(R.id.image_star_mark);
		listSituacaoDec = findViewById(R.id.listview_situacao_dec);
		alertDialogTitle = getString(R.string.alertDialogTitle);
		alertDialogButtonPositive = getString(R.string.alertDialogButtonPositive);
		simplesErro99 = getString(R.string.Erro99);
		erro01 = getString(R.string.Erro01);
		erro02 = getString(R.string.Erro02);
		erroNaoPrevisto = getString(R.string.erroNaoPrevisto);
		erroSemConexao = getString(R.string.erroSemConexao);
		erroTimeout = getString(R.string.erroTimeout);
	}

	@Override
	protected void onDestroy() {
		// O diálogo criado no onCreate sai com a activity
		dialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		/* Recupera a situacão de acompanhamento da declaração toda vez que a tela
		   volta ao primeiro plano e recarrega a lista */
		
		new AsyncTask<Void, Void, Void>() {
			private SituacaoDeclaracao objSituacao;
			@Override
			protected Void doInBackground(final Void... params) {
				// Looks up the stored tracked record by CPF. If one is found, its local _id and
				// tracking flag are copied in. If none is found, the declaration counts as
				// untracked (0).
				objSituacao = SituacaoDeclaracao.obterAcompanhado(situacaoDeclaracao.cpf);

				if (objSituacao != null) {
					situacaoDeclaracao._id = objSituacao._id;
					situacaoDeclaracao.acompanhamento = objSituacao.acompanhamento;
				} else {
					situacaoDeclaracao.acompanhamento = 0;
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
					// Runs on the UI thread once the lookup ends. The adapter is rebuilt from the
					// updated object, then the star is redrawn from the new flag.
					adapter = new AcompanharDeclaracaoAdapter(AcompanharDeclaracaoActivity.this, situacaoDeclaracao);
					adapter.notifyDataSetChanged();
					listSituacaoDec.setAdapter(adapter);
					marcarFavorito();
			}
		}.execute();
	}

	/**
	 * Método responsável por mostrar o cpf e o nome do contribuinte, marcar o estado
	 * de acompanhamento da declaração e exibir a mensagem informativa da tela.
	 * 
	 * 
	 */
	private void initLayout() {
		situacaoDeclaracao = (SituacaoDeclaracao) getIntent().getSerializableExtra("situacaoDeclaracao");
		totalItensHistorico  = getIntent().getIntExtra("registros",0);
		tvNome.setText(situacaoDeclaracao.nomeContribuinte);
		tvCpf.setText(CPF.formatar(situacaoDeclaracao.cpf));
		marcarFavorito();
		// The informative alert is shown every time the activity is created.
		Utils.mensagemDeAlerta(alertDialogTitle, alertDialogButtonPositive, this, getString(R.string.info05_lista_acompanhar_declaracao));
	}

	/**
	 * Metodo que ira determinar qual imagem deve ser exibida de acordo com o estado
	 * de favoritar uma declaracao
	 * 
	 */
	private void marcarFavorito() {
		imageviewStar.setBackgroundColor(Color.TRANSPARENT);
		imageviewStarMark.setBackgroundColor(Color.TRANSPARENT);
		// Only the value 1 counts as tracked. Any other value shows the empty star.
		if (situacaoDeclaracao.acompanhamento == 1) {
			imageviewStar.setVisibility(View.GONE);
			imageviewStarMark.setVisibility(View.VISIBLE);
		} else {
			imageviewStar.setVisibility(View.VISIBLE);
			imageviewStarMark.setVisibility(View.GONE);
		}
	}

	/**
	 * Responsavel por tratar os eventos de toque na estrela nao marcada, na estrela marcada e no item da lista
	 * 
	 */
	private void initListeners() {
		// Both stars call the same setFavorito, so the operation depends on the current
		// acompanhamento flag, not on which star was tapped.
		imageviewStar.setClickable(true);
		imageviewStarMark.setClickable(true);
		imageviewStar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				setFavorito();
			}
		});
		imageviewStarMark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				setFavorito();
			}
		});
		listSituacaoDec.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The extract request uses the declaration's CPF and token plus the adapter item
				// at the tapped position.
				ExtratoDeclaracaoTask task = extratoDeclaracaoTask();
				task.setCpf(situacaoDeclaracao.cpf);
				task.setToken(situacaoDeclaracao.token);
				task.setConsultaExtrato(adapter.getItem(position));
				task.execute();
			}
		});
	}

	/**
	 * Inclui ou remove a declaracao dos favoritados (I - inclusao / R - remocao)
	 * 
	 */
	public void setFavorito() {
		// The task keeps a reference to this activity and to the shared SituacaoDeclaracao it will
		// update.
		final AcompanharDeclaracaoTask task = acompanharDeclaracaoTask();
		task.activity = this;
		task.setDeclaracao(situacaoDeclaracao);
		if (situacaoDeclaracao.acompanhamento == 0) {/* Incluir Favorito */
			// Example: if acompanhamento is 0 and totalItensHistorico equals
			// MAX_HISTORICO_ACOMPANHAR_DECLARACAO, an alert with the formatted limit is shown and
			// no task runs.
			if (totalItensHistorico == Constantes.MAX_HISTORICO_ACOMPANHAR_DECLARACAO) {
				Utils.mensagemDeAlerta(alertDialogTitle, alertDialogButtonPositive, this, String.format(getResources().getString(R.string.favoritoLimiteExcedido),Constantes.MAX_HISTORICO_ACOMPANHAR_DECLARACAO));
				return;
			} else {
				task.setOperacao("I");
				task.execute();
			}
		} else {
			task.setOperacao("R");
			task.execute();
		}
	}

	/**
	 * Cria a tarefa que inclui ou remove a declaracao do acompanhamento e atualiza a estrela exibida
	 * 
	 * @return AcompanharDeclaracaoTask
	 */
	private AcompanharDeclaracaoTask acompanharDeclaracaoTask() {
		return new AcompanharDeclaracaoTask(this) {

			@Override
			protected void onPreExecute() {
				dialog.show();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// A task exception takes priority over the result. The flag and stars change only
				// when the result is true, and the operation string picks between 1 and 0. A false
				// result leaves everything as it was, and the dialog is hidden in every case.
				if (exception != null) {
					tratarExcecao(exception);
				} else {
					if ((result) && (getOperacao().equals("I"))) {
						situacaoDeclaracao.acompanhamento = 1;
						imageviewStar.setVisibility(View.GONE);
						imageviewStarMark.setVisibility(View.VISIBLE);
					} else if ((result) && (getOperacao().equals("R"))) {
						situacaoDeclaracao.acompanhamento = 0;
						imageviewStar.setVisibility(View.VISIBLE);
						imageviewStarMark.setVisibility(View.GONE);
					}
				}
				dialog.hide();
			}
		};
	}

	private ExtratoDeclaracaoTask extratoDeclaracaoTask() {
		return new ExtratoDeclaracaoTask(this) {

			@Override
			protected void onPreExecute() {
				dialog.show();
			}

			@Override
			protected void onPostExecute(ExtratoDeclaracao extrato) {
				if (exception != null) {
					tratarExcecao(exception);
				} else {
					// Before leaving, _id, naoLido and exerciciosNotificacao are refreshed from
					// the stored tracked record. When the declaration is not tracked, the values
					// that came with the intent are passed on.
					SituacaoDeclaracao acompanhamento = SituacaoDeclaracao.obterAcompanhado(situacaoDeclaracao.cpf);

					if (acompanhamento != null) {
						situacaoDeclaracao._id = acompanhamento._id;						
						situacaoDeclaracao.naoLido = acompanhamento.naoLido;
						situacaoDeclaracao.exerciciosNotificacao = acompanhamento.exerciciosNotificacao;						
					}

					// The fetched extract, the declaration, the consulted item and the history
					// count all travel to ExtratoActivity as extras.
					Intent intent = new Intent(AcompanharDeclaracaoActivity.this, ExtratoActivity.class);
					intent.putExtra("extratoDeclaracao", extrato);
					intent.putExtra("situacaoDeclaracao", situacaoDeclaracao);
					intent.putExtra("consultaExtrato", getConsultaExtrato());
					intent.putExtra("registros", totalItensHistorico);
					startActivity(intent);
				}
				dialog.hide();
			}
		};
	}
	
	public void tratarExcecao(final Exception exception) {
		// Wraps this activity in a WeakReference and delegates to the two-argument overload.
		tratarExcecao(exception, new WeakReference<AcompanharDeclaracaoActivity>(this));
	}

	/***
	 * Método que pega a mensagem da excecao recebida e da tratamento a mesma.
	 * 
	 * @param exception
	 * @param wActivity
	 */
	public void tratarExcecao(final Exception exception, final WeakReference<AcompanharDeclaracaoActivity> wActivity) {

		// The dialog is built on the referenced activity and has a single button that only
		// dismisses it.
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(wActivity.get());
		alertDialog.setTitle(alertDialogTitle);
		alertDialog.setPositiveButton(alertDialogButtonPositive, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		});
		// The first matching type picks the message. ErroGenericoServidorException shows the
		// exception's own message, and any type not listed gets the generic unexpected-error text.
		if (exception instanceof AmbienteIndisponivelException) {
			alertDialog.setMessage(simplesErro99);
		} else if (exception instanceof ParametrosInformadosNaoInformadosException) {
			alertDialog.setMessage(erro01);
		} else if (exception instanceof UsuarioSemPermissaoDeAcessoException) {
			alertDialog.setMessage(erro02);
		} else if (exception instanceof NoNetworkException) {
			alertDialog.setMessage(erroSemConexao);
		} else if (exception instanceof TimeoutException) {
			alertDialog.setMessage(erroTimeout);
		} else if (exception instanceof ErroGenericoServidorException) {
			alertDialog.setMessage(exception.getMessage());
		} else {
			alertDialog.setMessage(erroNaoPrevisto);
		}
		alertDialog.create().show();
	}
}
