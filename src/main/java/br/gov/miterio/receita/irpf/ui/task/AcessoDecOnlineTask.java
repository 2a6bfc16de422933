/*
 * Runs token authentication off the main thread. After a connectivity check, it builds an
 * AutenticadorToken for the activity and authenticates with the URL given through setFileUrl. It
 * returns the authenticator, or on any failure returns null and stores the cause in exception for
 * the caller.
 */
package br.gov.miterio.receita.irpf.ui.task;

import android.app.Activity;
import android.os.AsyncTask;

import br.gov.miterio.receita.irpf.util.seguranca.AutenticadorToken;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.util.HttpUtil;

/**
 * Task assincrona para autenticação do token.
 */
public class AcessoDecOnlineTask extends AsyncTask<Void, Void, AutenticadorToken> {

    public Activity activity;
    public Exception exception;
    /**
     * Must be set before execute; it is passed unchanged to autentica.
     */
    private String fileUrl;

    protected AcessoDecOnlineTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected AutenticadorToken doInBackground(Void... voids) {
        try {
            if (!HttpUtil.isOnline(activity)) {
                throw new NoNetworkException();
            }

            AutenticadorToken autenticadorToken = new AutenticadorToken(activity);
            autenticadorToken.autentica(fileUrl);
            return autenticadorToken;
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

}
