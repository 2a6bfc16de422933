/*
 * Fetches a DARF payment slip for one installment and writes it to a file. With network available,
 * it calls Darf.consultarDarf with the debtor's CPF, the installment's year, component and debt
 * numbers, the payment date and the token. It then has Darf.gerarDarf produce the file from the
 * returned slip. Debito, Cota, Token and the payment date must all be set before execute; any
 * failure yields null with the cause in exception.
 */
package br.gov.miterio.receita.irpf.ui.task;

import android.app.Activity;
import android.os.AsyncTask;

import br.gov.miterio.receita.irpf.model.Cota;
import br.gov.miterio.receita.irpf.model.Darf;
import br.gov.miterio.receita.irpf.model.Debito;
import br.gov.miterio.receita.irpf.model.Token;
import br.gov.miterio.receita.rfb.exception.ErroGenericoServidorException;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.util.HttpUtil;

import java.io.File;

/**
 * Task assincrona para chamadas de consulta do darf.
 */
public class ConsultaDarfTask extends AsyncTask<Void, Void, Darf> {

    public Activity activity;
    public Exception exception;
    /**
     * Stays null unless both the query and the file generation succeed.
     */
    public File arquivoDarf;
    private Debito debito;
    private String dataPagamento;
    private Cota cota;

    private Token token;
    private Darf darfAtual;

    protected ConsultaDarfTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Darf doInBackground(Void... voids) {
        try {
            if (!HttpUtil.isOnline(this.activity))
                throw new NoNetworkException();

            darfAtual = Darf.consultarDarf(debito.cpf, cota.exercicio, String.valueOf(cota.numeroComponente),
                    cota.numeroDebito, dataPagamento, token);

            // A null reply is turned into an exception, so the caller sees either a slip with its
            // file or a stored error.
            if (darfAtual == null)
                throw new ErroGenericoServidorException("Erro ao gerar DARF");
            this.arquivoDarf = Darf.gerarDarf(darfAtual, cota, debito);
            return darfAtual;
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    public void setCota(Cota cota) {
        this.cota = cota;
    }

    public void setDataPagamento(String dataPagamento) {
        this.dataPagamento = dataPagamento;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    public void setDebito(Debito debito) {
        this.debito = debito;
    }
}
