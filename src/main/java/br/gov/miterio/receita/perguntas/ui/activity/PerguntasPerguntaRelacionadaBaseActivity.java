package br.gov.miterio.receita.perguntas.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import br.gov.miterio.receita.perguntas.R;
import br.gov.miterio.receita.perguntas.model.Perguntas;
import br.gov.miterio.receita.rfb.util.Strings;
import br.gov.miterio.receita.rfb.util.Utils;

/**
 * A classe {@code PerguntasPerguntaRelacionadaBaseActivity}
 * é responsável pela exibição das perguntas e respostas relacionadas.
 */
public abstract class PerguntasPerguntaRelacionadaBaseActivity extends PerguntasDefaultActivity{

	/**
	 * Filled by loadScreenObjects; the views and the two label strings must exist before
	 * atualizaTela runs.
	 */
	private TextView textviewPergunta;
	private WebView webviewResposta;
	private Perguntas pergunta;
	private String strPerguntaRelacionada;
	private String strEnquadramentoLegal;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perguntas_pergunta_relacionada);
		initToolBar();
		loadScreenObjects();
		// With a fully transparent WebView background, the layout's own background shows behind the
		// answer.
		webviewResposta.setBackgroundColor(Color.TRANSPARENT);
		webviewResposta.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				if (url.startsWith("http")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else if (Perguntas.obterPerguntaPorNumero(locale, url.replace("file:///android_asset/?", "")) != null) {
					startActivity(getPerguntasRelacionadasIntent(url));
				} else {
					Utils.mensagemDeAlerta(getString(R.string.alertDialogTitle), getString(R.string.alertDialogButtonPositive), context, getString(R.string.pergunta_inexistente));
				}
				return true;
			}
		});
		// A missing data URI, or a number with no matching question, makes getData() or
		// atualizaTela throw, so both cases end in the catch below.
		try {
			final String pergunta_rel = getIntent().getData().getQuery();
			pergunta = Perguntas.obterPerguntaPorNumero(locale, pergunta_rel);
			atualizaTela();
		} catch (final Exception e) {
			final AlertDialog.Builder mensagem = new AlertDialog.Builder(context);
			mensagem.setTitle(getString(R.string.alertDialogTitle));
			// Finishing on OK means the screen never stays open without a question.
			mensagem.setPositiveButton(getString(R.string.alertDialogButtonPositive), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int i)
				{
					finish();
				}
			});
			mensagem.setMessage(getString(R.string.pergunta_inexistente));
			mensagem.create().show();
		}
	}

	/**
	 * The subtitle is set only when the inherited tela value is exactly "favoritos"; a null tela
	 * leaves the toolbar without a subtitle.
	 */
	protected void initToolBar(){
		toolBar = (Toolbar) findViewById(R.id.myToolBar);
		setSupportActionBar(toolBar);
		toolBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PerguntasPerguntaRelacionadaBaseActivity.this.onBackPressed();
			}
		});
		if (tela != null)
			if (tela.equals("favoritos")) {
				toolBar.setSubtitle(getString(R.string.menuitem_favoritos));
			}
	}

	/**
	 * Must run before onCreate touches webviewResposta and before atualizaTela builds the HTML.
	 */
	private void loadScreenObjects() {
		textviewPergunta = (TextView) findViewById(R.id.perguntas_textview_pergunta_relacionada);
		webviewResposta = (WebView) findViewById(R.id.perguntas_webview_resposta_relacionada);
		strPerguntaRelacionada = getString(R.string.pergunta_relacionada);
		strEnquadramentoLegal = getString(R.string.enquadramento_legal);
	}

	/**
	 * Builds a single HTML page from the answer, a block of links to the related questions and the
	 * legal basis. The page is shown under the plain-text question title.
	 */
	private void atualizaTela() {
		String questao = pergunta.pergunta;
		String resposta = pergunta.resposta;
		String relac = pergunta.relacoes;
		String enquadramento = pergunta.enquadramento;
		String html_relacoes = "";
		// A null or empty relacoes string produces no related-questions block at all.
		if (relac != null) {
			if (relac.length() > 0) {
				html_relacoes += "<u>" + strPerguntaRelacionada + ":</u><br />";
				// Starts as a single-element array so the single-number case below can simply fill
				// slot 0.
				String[] relacoes = { "" };
				if (relac.contains(";")) {
					String strRelac = relac.replace("e", ";");
					relacoes = strRelac.split(";");
				} else if (relac.contains(",")) {
					String strRelac = relac.replace("e", ",");
					relacoes = strRelac.split(",");
				} else if (relac.contains(" e ")) {
					String strRelac = relac.replace(" e ", " ");
					relacoes = strRelac.split(" ");
				} else {
					if (relac.trim().contains(" ")) {
						String strRelac = relac.replace("e", "");
						relacoes = strRelac.split(" ");
					} else {
						// A single number such as " 42 " becomes the only entry, "42".
						relacoes[0] = relac.trim();
					}
				}

				// Each number becomes a link whose href is "?" plus the number, for example <a
				// href='?12'>12</a>. The links are separated by a comma and three non-breaking
				// spaces.
				for (int i = 0; i < relacoes.length; i++) {
					if (i != 0) {
						html_relacoes += ",&nbsp;&nbsp;&nbsp;";
					}
					html_relacoes += "<a href='?" + relacoes[i].trim() + "'>" + relacoes[i].trim() + "</a>";
				}
				html_relacoes += "<br /><br />";
			}
		}

		String html_enquadramento = "";
		if (enquadramento != null) {
			if (enquadramento.length() > 0) {
				html_enquadramento += "<u>" + strEnquadramentoLegal + ":</u><br />";
				html_enquadramento += enquadramento;
			}
		}

		getResources().getDimension(R.dimen.font_css_ul);
		getResources().getDimension(R.dimen.font_css_body);

		textviewPergunta.setText(questao);
		// The stylesheet path is relative and resolves against the asset base URL passed to
		// loadDataWithBaseURL.
		String strHTML = "<html><head><link href=\"style/textos_internos.css\" type=\"text/css\" rel=\"stylesheet\"/></head><body><div class=\"perguntas\">" + resposta + "</div> <br /> " + html_relacoes + html_enquadramento + " </body></html>";

		// Special characters are converted to HTML entities before loading, and the page is
		// declared as ISO-8859-1.
		webviewResposta.loadDataWithBaseURL("file:///android_asset/", Strings.converterParaElementosHTMLEspeciais(strHTML), "text/html", "iso-8859-1", null);
	}
}
