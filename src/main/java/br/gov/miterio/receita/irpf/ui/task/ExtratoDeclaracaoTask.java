package br.gov.miterio.receita.irpf.ui.task;

import android.app.Activity;
import android.os.AsyncTask;

import br.gov.miterio.receita.irpf.model.ConsultaIRPFExtrato;
import br.gov.miterio.receita.irpf.model.ExtratoDeclaracao;
import br.gov.miterio.receita.irpf.model.Token;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.util.HttpUtil;

/**
 * Task assincrona para chamadas de consulta com extrato.
 */
public class ExtratoDeclaracaoTask extends AsyncTask<Void, Void, ExtratoDeclaracao> {

    public Activity activity;
    public Exception exception;
    /**
     * Kept after execution so the caller can read back the query through getConsultaExtrato.
     */
    private ConsultaIRPFExtrato consultaExtrato;
    private String cpf;
    private Token token;

    public ExtratoDeclaracaoTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Metodo principal que ao ser executado, verifica se possui acesso a Internet.
     * Logo em seguida, executa o serviço para obtenção do extrato de acordo com os valores
     * passados na consulta do extrato.
     */
    @Override
    protected ExtratoDeclaracao doInBackground(Void... voids) {
        try {
            if (!HttpUtil.isOnline(this.activity))
                throw new NoNetworkException();

            // cpf, token and consultaExtrato are passed exactly as set, without checks. Any
            // failure gives null with exception set.
            return ExtratoDeclaracao.obterExtratoDeclaracao(this.cpf, this.token, this.consultaExtrato);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    public void setCpf(String cpf) {
        // Removes dots and hyphens, e.g. "123.456.789-09" becomes "12345678909".
        this.cpf = cpf.replaceAll("\\.", "").replace("-", "");
    }

    public void setToken(Token token) {
        this.token = token;
    }

    public void setConsultaExtrato(ConsultaIRPFExtrato consultaExtrato) {
        this.consultaExtrato = consultaExtrato;
    }

    public ConsultaIRPFExtrato getConsultaExtrato() {
        return this.consultaExtrato;
    }

}
