/*
 * Asks the service, off the main thread, to recover a declaration for the cpf, exercicio and
 * palavraChave set before execute. Any failure, including having no network, is caught and kept in
 * exception. In that case the returned RetornoPadrao is null.
 */
package br.gov.miterio.receita.irpf.ui.task;

import android.app.Activity;
import android.os.AsyncTask;

import br.gov.miterio.receita.irpf.model.DEC;
import br.gov.miterio.receita.irpf.ui.activity.RecuperarDeclaracaoActivity;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.model.RetornoPadrao;
import br.gov.miterio.receita.rfb.util.HttpUtil;

import java.lang.ref.WeakReference;

public class RecuperarDeclaracaoTask extends AsyncTask<Void, Void, RetornoPadrao> {

    public Activity activity;
    public WeakReference<RecuperarDeclaracaoActivity> weakReference;
    public Exception exception;

    private String cpf;
    private String exercicio;
    private String palavraChave;

    protected RecuperarDeclaracaoTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected RetornoPadrao doInBackground(Void... params) {
        RetornoPadrao retorno = null;
        try {
            // Checking the network first makes an offline device fail at once with
            // NoNetworkException, before the service call is made.
            if (!HttpUtil.isOnline(activity)) {
                throw new NoNetworkException();
            }

            retorno = DEC.recuperarDeclaracao(this.cpf, this.exercicio, this.palavraChave);
        } catch (Exception e) {
            exception = e;
        }
        return retorno;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public void setExercicio(String exercicio) {
        this.exercicio = exercicio;
    }

    public void setPalavraChave(String palavraChave) {
        this.palavraChave = palavraChave;
    }

    /**
     * These getters let the code that handles the result see which cpf and year the request used.
     */
    public String getCpf() {
        return cpf;
    }

    public String getExercicio() {
        return exercicio;
    }

}
