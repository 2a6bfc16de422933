/*
 * Shows the status part of a declaration statement. Once its view exists, the fragment reads the
 * detail object held by the host ExtratoActivity and fills the status, bank, batch, availability
 * and note views, parsing several of them as HTML. It then turns phone-number patterns into tel:
 * links and hides each field whose source value is empty. The host must already hold its statement
 * when onViewCreated runs, because the data is read once and never refreshed.
 */
package br.gov.miterio.receita.irpf.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.model.DetalheIRPFExtrato;
import br.gov.miterio.receita.irpf.ui.activity.ExtratoActivity;
import br.gov.miterio.receita.irpf.util.Analytics;
import br.gov.miterio.receita.rfb.util.Strings;

import java.util.regex.Pattern;

/**
 * Fragmento utilizado para exibição do extrato da declaração.
 */
public class SituacaoFragment extends Fragment {

    /**
     * Host screen, cast in onAttach; its public extrato field is the fragment's only data source.
     */
    private ExtratoActivity activity;

    private TextView textviewSituacao, textviewResultado, textviewLote, textviewAgencia,
            textviewDisponivel, textviewBanco, textviewMensagemInformativa, textviewObservacao1,
            textviewObservacao2, textviewTipoDeclaracao, labelAgencia;

    private LinearLayout linearLayoutDetalhesPessoa, linearLayoutDetalhesCredito;

    /**
     * Detail part of the host's statement, kept so setFieldsVisibility checks the same values that
     * were displayed.
     */
    private DetalheIRPFExtrato detalhe;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than ExtratoActivity.
        this.activity = (ExtratoActivity) activity;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logs the screen view only when the page becomes visible, so a hint of false, as when
        // paging away, sends nothing.
        if (isVisibleToUser)
            Analytics.startGoogleAnalytics("Acompanhar Declaração - Visualização de tela de restituição");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_situacao, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come first, because every later step writes to the views looked up here.
        loadScreenObjects();

        // With no statement or no detail, the layout stays as inflated and nothing is linked or
        // hidden.
        if (activity.extrato != null) {
            this.detalhe = activity.extrato.detalheIRPFExtrato;

            // Link movement lets both the anchors from the HTML text and the tel: links added
            // later respond to taps.
            textviewSituacao.setMovementMethod(LinkMovementMethod.getInstance());
            textviewMensagemInformativa.setMovementMethod(LinkMovementMethod.getInstance());
            textviewObservacao1.setMovementMethod(LinkMovementMethod.getInstance());
            textviewObservacao2.setMovementMethod(LinkMovementMethod.getInstance());
            textviewResultado.setMovementMethod(LinkMovementMethod.getInstance());
            textviewTipoDeclaracao.setMovementMethod(LinkMovementMethod.getInstance());

            if (detalhe != null) {
                // Without a status message, only the return message is shown, as plain text. The
                // other views keep their layout text, yet setFieldsVisibility still shows or hides
                // them from the detail fields.
                if (detalhe.msgStatus == null) {
                    textviewSituacao.setText(detalhe.msgRetorno);
                } else {
                    textviewSituacao.setText(Html.fromHtml(detalhe.msgStatus));
                    textviewLote.setText(detalhe.lote);
                    textviewAgencia.setText(detalhe.agencia);
                    textviewBanco.setText(detalhe.banco);
                    textviewDisponivel.setText(detalhe.disponivelEm);
                    // Null fields become empty strings so that Html.fromHtml always gets text. The
                    // informative message is also passed through
                    // Strings.converterParaElementosHTMLEspeciais before parsing.
                    textviewMensagemInformativa.setText(Html.fromHtml(Strings.converterParaElementosHTMLEspeciais(detalhe.msgInfo == null ? "" : detalhe.msgInfo)));
                    textviewObservacao1.setText(Html.fromHtml(detalhe.observacao == null ? "" : detalhe.observacao));
                    textviewObservacao2.setText(Html.fromHtml(detalhe.observacao2 == null ? "" : detalhe.observacao2));
                    textviewResultado.setText(Html.fromHtml(detalhe.resultado == null ? "" : detalhe.resultado));
                }

                linearLayoutDetalhesPessoa.setVisibility(View.VISIBLE);

                // Runs after the texts are set, since Linkify scans the current text of each view.
                linkfyPhones();
                setFieldsVisibility();
            }
        }
    }

    /* Linka os objetos da tela com os objetos na view para tratamento */
    private void loadScreenObjects() {
        // Called only from onViewCreated, so getView() already returns the view built by
        // onCreateView.
        textviewSituacao = (TextView) getView().findViewById(R.id.tv_situacao);
        textviewObservacao1 = (TextView) getView().findViewById(R.id.tv_observacao1);
        textviewObservacao2 = (TextView) getView().findViewById(R.id.tv_observacao2);
        textviewTipoDeclaracao = (TextView) getView().findViewById(R.id.tv_tipodeclaracao);
        textviewResultado = (TextView) getView().findViewById(R.id.tv_resultado);
        textviewBanco = (TextView) getView().findViewById(R.id.tv_banco);
        textviewAgencia = (TextView) getView().findViewById(R.id.tv_agencia);
        textviewDisponivel = (TextView) getView().findViewById(R.id.tv_disponivel);
        textviewLote = (TextView) getView().findViewById(R.id.tv_lote);
        textviewMensagemInformativa = (TextView) getView().findViewById(R.id.tv_mensageminform);
        labelAgencia = (TextView) getView().findViewById(R.id.lb_agencia);

        linearLayoutDetalhesPessoa = (LinearLayout) getView().findViewById(R.id.linearlayout_situacao_detalhes_pessoa);
        linearLayoutDetalhesCredito = (LinearLayout) getView().findViewById(R.id.linearlayout_situacao_detalhes_credito);
    }

    private void setFieldsVisibility() {

        // The agency value and its label are shown or hidden together, so a label never appears
        // without a value.
        if (Strings.isEmpty(this.detalhe.agencia)) {
            textviewAgencia.setVisibility(View.GONE);
            labelAgencia.setVisibility(View.GONE);
        } else {
            textviewAgencia.setVisibility(View.VISIBLE);
            labelAgencia.setVisibility(View.VISIBLE);
        }
        // The declaration type view is hidden whatever the data holds.
        textviewTipoDeclaracao.setVisibility(View.GONE);

        if (Strings.isEmpty(this.detalhe.resultado)) {
            textviewResultado.setVisibility(View.GONE);
        } else {
            textviewResultado.setVisibility(View.VISIBLE);
        }

        if (Strings.isEmpty(this.detalhe.observacao)) {
            textviewObservacao1.setVisibility(View.GONE);
        } else {
            textviewObservacao1.setVisibility(View.VISIBLE);
        }

        if (Strings.isEmpty(this.detalhe.msgInfo)) {
            textviewMensagemInformativa.setVisibility(View.GONE);
        } else {
            textviewMensagemInformativa.setVisibility(View.VISIBLE);
        }

        if (Strings.isEmpty(this.detalhe.observacao2)) {
            textviewObservacao2.setVisibility(View.GONE);
        } else {
            textviewObservacao2.setVisibility(View.VISIBLE);
        }

        // The credit block is shown only when banco is non-null and not empty. This check is
        // independent of the agency check above.
        if (this.detalhe.banco != null && !"".equals(this.detalhe.banco)) {
            linearLayoutDetalhesCredito.setVisibility(View.VISIBLE);
        } else {
            linearLayoutDetalhesCredito.setVisibility(View.GONE);
        }
    }

    private void linkfyPhones() {
        // Matches two forms: four digits, hyphen, four digits, as in "1234-5678", or
        // four-three-four, as in "0800-123-4567". For the latter, the first form fails after "123"
        // and the second form matches the whole number.
        Pattern p = Pattern.compile("(([0-9]{4}\\-[0-9]{4})|([0-9]{4}\\-[0-9]{3}\\-[0-9]{4}))");
        // Cria os links para os telefones
        Linkify.addLinks(textviewObservacao1, p, "tel:");
        // Each match becomes a link whose target is tel: followed by the matched text, for example
        // tel:1234-5678.
        Linkify.addLinks(textviewObservacao2, p, "tel:");
        Linkify.addLinks(textviewMensagemInformativa, p, "tel:");
        Linkify.addLinks(textviewResultado, p, "tel:");
        Linkify.addLinks(textviewSituacao, p, "tel:");
    }
}
