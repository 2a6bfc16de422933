/*
 * Shows one question as a page of a pager. The question text goes into a TextView with search hits
 * highlighted by spans, and the answer goes into a WebView as HTML, with hits wrapped in yellow
 * spans and followed by related-question links and a legal-basis block. newInstance packs the
 * texts into the arguments Bundle. onViewCreated reads them back together with the host activity's
 * intent extras "tela" and "search" and builds both views. The inner WebViewClient routes every
 * link: http links open outside the app, and other links are read as question numbers and checked
 * before they are opened.
 */
package br.gov.miterio.receita.perguntas.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.gov.miterio.receita.perguntas.R;
import br.gov.miterio.receita.perguntas.model.Perguntas;
import br.gov.miterio.receita.perguntas.ui.activity.PerguntasPerguntaBaseActivity;
import br.gov.miterio.receita.perguntas.ui.adapter.PerguntasPerguntaAdapter;
import br.gov.miterio.receita.rfb.util.Strings;
import br.gov.miterio.receita.rfb.util.Utils;

public class PerguntasPerguntaFragment extends Fragment {

    /**
     * Assigned directly by newInstance rather than through the arguments, so it is held only on
     * this instance.
     */
    public PerguntasPerguntaAdapter pagerAdapter;

    //variaveis dos objetos de tela
    private TextView      textviewPergunta;
    /**
     * Given a transparent background in onViewCreated so the layout behind shows through.
     */
    private WebView       webviewResposta;

    //textos da pergunta e rotulos do arquivo xml
    private String strPerguntaRelacionada;
    /**
     * Loaded from string resources in loadScreenObjects and used as the underlined headings of the
     * related-questions and legal-basis blocks.
     */
    private String strEnquadramentoLegal;
    private String strPergunta;
    private String strResposta;
    private String strRelacoes;
    private String strEnquadramento;

    //variáveis recebidas do fragment
    private int listSize;
    /**
     * Taken from the activity's intent; only the value "busca" turns on highlighting with the
     * "search" extra.
     */
    private String tela;

    //variavel do objeto de entrada
    private Bundle extras;

    /**
     * Keys shared by newInstance, which writes the arguments, and onViewCreated, which reads them
     * back.
     */
    public static final String ARG_POSITION     = "object";
    public static final String ARG_PERGUNTA     = "pergunta";
    public static final String ARG_RESPOSTA     = "resposta";
    public static final String ARG_RELACOES     = "relacoes";
    public static final String ARG_ENQUADRAMENTO = "enquadramento";
    public static final String ARG_TAMANHO      = "tamanho";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_perguntas_pergunta, container, false);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //obter os extras da activity
        extras = getActivity().getIntent().getExtras();
        tela = extras.getString("tela");

        //atualizar a tela com os textos
        loadScreenObjects();

        //fundo transparente
        webviewResposta.setBackgroundColor(Color.TRANSPARENT);

        // Stays empty outside the search screen, so no term matches and nothing is highlighted.
        String search = "";
        if (tela != null && tela.equals("busca")){
            search = extras.getString("search");
        }

        Bundle args = getArguments();

        int position = args.getInt(ARG_POSITION);
        // Only the question is unescaped, because it is shown as plain text; the answer stays HTML
        // for the WebView.
        strPergunta = Strings.desconverterElementosHTMLEspeciais(args.getString(ARG_PERGUNTA),Html.FROM_HTML_MODE_LEGACY);
        strResposta = args.getString(ARG_RESPOSTA);
        strRelacoes = args.getString(ARG_RELACOES);
        strEnquadramento = args.getString(ARG_ENQUADRAMENTO);
        listSize = args.getInt(ARG_TAMANHO);

        // Pages at or past the list size are left with the empty layout, but they still get the
        // link client below.
        if (position < listSize) {

            SpannableStringBuilder spanBuilder = new SpannableStringBuilder(strPergunta);
            String[] palavras = null;
            // "+" separates several terms, so "renda+imposto" is highlighted as two terms; without
            // "+", the whole string is treated as one term.
            if (search.contains("+")){
                palavras = search.split("\\+");
            }else{
                palavras = null;
            }

            int i;
            String palavra = "";

            //incluir palavras de busca especificas
            String tempTextoReferenciado = strResposta;
            if (null != palavras){
                for (String s : palavras) {

                    // A blank term, as in "+ renda", would match between every character.
                    if (s.trim().isEmpty()) {
                        continue;
                    }

                    // The index is searched in a lowercased copy of the answer as marked so far.
                    // palavra copies the first hit with its original casing, and replaceAll puts
                    // that same text in place of every hit, so "Renda … renda" searched as "renda"
                    // shows "Renda" twice.
                    i = tempTextoReferenciado.toLowerCase().indexOf(s.trim().toLowerCase());
                    palavra = "";

                    if (i > -1){
                        palavra =  tempTextoReferenciado.substring(i, i + s.trim().length());
                    }

                    // (?i) makes the match case-insensitive; Pattern.quote and quoteReplacement
                    // keep regex characters, "$" and "\" in the term literal. The lookahead
                    // skips hits inside a tag, such as the spans of earlier terms.
                    tempTextoReferenciado = tempTextoReferenciado.replaceAll("(?i)" + Pattern.quote(s.trim()) + "(?![^<]*>)", Matcher.quoteReplacement("<span style=\"background-color: yellow\">" + palavra + "</span>"));

                    // In the question only the first hit of each term gets a span; the indices fit
                    // strPergunta because spans do not change the text.
                    i = strPergunta.toLowerCase().indexOf(s.trim().toLowerCase());

                    if (i > -1) {
                        spanBuilder.setSpan(new BackgroundColorSpan(Color.YELLOW), i, i + s.trim().length(), 0);
                    }
                }

            } else {

                //incluir todas as palavras de busca
                if (!search.equals("") && strPergunta.toLowerCase().contains(search.toLowerCase())) {
                    // With a single term, only its first occurrence in the question is
                    // highlighted.
                    i = strPergunta.toLowerCase().indexOf(search.toLowerCase());
                    if (i > -1){
                        spanBuilder.setSpan(new BackgroundColorSpan(Color.YELLOW), i, (i + search.length()), 0);
                    }
                }

                // When the answer has no hit, tempTextoReferenciado keeps the unmarked answer
                // assigned before the branch.
                if (!search.equals("") && strResposta.toLowerCase().contains(search.toLowerCase())) {
                    i = strResposta.toLowerCase().indexOf(search.toLowerCase());
                    palavra =  strResposta.substring(i, i + search.length());
                    // Hits inside a tag, such as a link's href, are skipped.
                    tempTextoReferenciado = strResposta.replaceAll("(?i)" + Pattern.quote(search) + "(?![^<]*>)", Matcher.quoteReplacement("<span style=\"background-color: yellow\">" + palavra + "</span>"));
                }
            }

            String relacoes="";

            if (strRelacoes != null && strRelacoes.length() > 0) {
                String[] divideStringRelacoes = {""};

                // The separator is chosen in this order: ";", ",", " e ", then a space; anything
                // else is treated as a single number. For example, "001; 002" splits into "001"
                // and " 002", and the trim below cleans the second.
                if(strRelacoes.contains(";")) {
                    strRelacoes = strRelacoes.replace("e", ";");
                    divideStringRelacoes = strRelacoes.split(";");

                } else if(strRelacoes.contains(",")) {
                    strRelacoes = strRelacoes.replace("e", ",");
                    divideStringRelacoes = strRelacoes.split(",");

                } else if(strRelacoes.contains(" e ")) {
                    // "001 e 002" becomes "001 002" and is then split on the space.
                    strRelacoes = strRelacoes.replace(" e ", " ");
                    divideStringRelacoes = strRelacoes.split(" ");

                } else if (strRelacoes.trim().contains(" ")) {
                    strRelacoes = strRelacoes.replace("e", "");
                    divideStringRelacoes = strRelacoes.split(" ");

                } else {
                    divideStringRelacoes[0] = strRelacoes.trim();
                }

                relacoes = "<u>" + strPerguntaRelacionada + ":</u>" + "<br />";
                // Entries are joined by a comma and three non-breaking spaces, and each one is
                // trimmed for both the href and the link text.
                for (int j=0; j < divideStringRelacoes.length; j++) {
                    if (j != 0) {
                        relacoes = relacoes + ",&nbsp;&nbsp;&nbsp;";
                    }
                    relacoes = relacoes + "<a href='?" + divideStringRelacoes[j].trim() + "'>" + divideStringRelacoes[j].trim() + "</a>";
                }
                relacoes = relacoes + "<br /><br />";
            }

            String enquadramento="";

            // Appended unchanged, so any HTML in the legal-basis text is rendered.
            if (strEnquadramento!= null && strEnquadramento.length() > 0) {
                enquadramento = "<u>" + strEnquadramentoLegal + ":</u>" + "<br />";
                enquadramento = enquadramento + strEnquadramento;
            }

            Resources res = getResources();
            res.getDimension(R.dimen.font_css_ul);
            res.getDimension(R.dimen.font_css_body);

            textviewPergunta.setText(spanBuilder);
            // The relative stylesheet path resolves against the base URL to
            // assets/style/textos_internos.css.
            String textoHTML = "<html><head><link href=\"style/textos_internos.css\" type=\"text/css\" rel=\"stylesheet\"/></head><body>" +
                                "<div class=\"perguntas\">" +
                                tempTextoReferenciado +
                                "</div> <br /> " +
                                relacoes + enquadramento +
                                "</body></html>";
            // The whole page passes through Strings.converterParaElementosHTMLEspeciais before
            // loading, and the asset base URL lets the stylesheet and the "?N" links resolve.
            webviewResposta.loadDataWithBaseURL("file:///android_asset/",
                                                Strings.converterParaElementosHTMLEspeciais(textoHTML),
                                                "text/html",
                                                "iso-8859-1",
                                                null);
        }

        // Set on every page, including pages skipped by the size check, so links are always
        // intercepted.
        webviewResposta.setWebViewClient(new MyWebViewClient());
    }

    /**
     * Needs the fragment's view to exist, so it can only be called from onViewCreated or later.
     */
    private void loadScreenObjects(){
        textviewPergunta = (TextView) getView().findViewById(R.id.perguntas_textview_pergunta);
        webviewResposta  = (WebView)  getView().findViewById(R.id.perguntas_webview_resposta);

        strPerguntaRelacionada= getString(R.string.pergunta_relacionada);
        strEnquadramentoLegal= getString(R.string.enquadramento_legal);


    }

    /**
     * Texts and sizes go into the arguments Bundle, which onViewCreated reads, while the adapter
     * goes into a plain field.
     */
    public static PerguntasPerguntaFragment newInstance(String pergunta, String resposta, String relacoes, String enquadramento, int tamanho, int position, PerguntasPerguntaAdapter pagerAdapter) {
        PerguntasPerguntaFragment fragment = new PerguntasPerguntaFragment();
        Bundle args = new Bundle();

        args.putInt   (ARG_POSITION,        position);
        args.putString(ARG_PERGUNTA,        pergunta);
        args.putString(ARG_RESPOSTA,        resposta);
        args.putString(ARG_RELACOES,        relacoes);
        args.putString(ARG_ENQUADRAMENTO,   enquadramento);
        args.putInt   (ARG_TAMANHO,         tamanho);

        fragment.setArguments(args);
        fragment.pagerAdapter = pagerAdapter;
        return fragment;
    }

    /**
     * Returning true in both branches keeps the WebView itself from ever navigating away from the
     * answer.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // "https" URLs also start with "http" and open in an external viewer through
            // ACTION_VIEW.
            if (url.startsWith("http")){

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

            } else {

                String  id = url.replace("file:///android_asset/?", "");
                boolean existePergunta = Perguntas.obterPerguntaPorNumero(((PerguntasPerguntaBaseActivity) getActivity()).locale, id) != null;

                if (existePergunta) {
                    // The full URL is passed on, not the stripped number.
                    startActivity(((PerguntasPerguntaBaseActivity) getActivity()).getPerguntasRelacionadasIntent(url));
                }else {
                    // An unknown number shows an alert instead of opening a page.
                    Utils.mensagemDeAlerta(getString(R.string.alertDialogTitle), getString(R.string.alertDialogButtonPositive), ((PerguntasPerguntaBaseActivity) getActivity()).context, getString(R.string.pergunta_inexistente));
                }
            }

            return true;
        }
    }
}
