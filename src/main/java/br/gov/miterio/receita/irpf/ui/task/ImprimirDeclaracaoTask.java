/*
 * Sends a declaration and its receipt to the print service off the main thread. It returns the
 * service's standard reply, or null with the cause in exception when offline or on any error. Set
 * dec and rec before execute.
 */
package br.gov.miterio.receita.irpf.ui.task;

import android.app.Activity;
import android.os.AsyncTask;

import br.gov.miterio.receita.irpf.model.DEC;
import br.gov.miterio.receita.irpf.model.REC;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.model.RetornoPadrao;
import br.gov.miterio.receita.rfb.util.HttpUtil;

/**
 * Task assincrona para executar o servico de impressao na nuvem.
 */
public class ImprimirDeclaracaoTask extends AsyncTask<Void, Void, RetornoPadrao> {

    public Activity activity;
    public Exception exception;
    private DEC dec;
    private REC rec;

    protected ImprimirDeclaracaoTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected RetornoPadrao doInBackground(Void... voids) {
        try {
            if (!HttpUtil.isOnline(this.activity))
                throw new NoNetworkException();
            // Both objects are passed as set, and this task does not check them for null.
            return DEC.imprimir(dec, rec);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    public void setDec(DEC dec) {
        this.dec = dec;
    }

    public DEC getDEC() {
        return this.dec;
    }

    public REC getRec() {
        return rec;
    }

    public void setRec(REC rec) {
        this.rec = rec;
    }
}
