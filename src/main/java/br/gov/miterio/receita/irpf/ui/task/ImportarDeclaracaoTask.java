/*
 * Authenticates and then imports a declaration, off the main thread. With network available, it
 * runs AutenticadorToken.autentica with the file URL. It then calls DEC.importarDeclaracao with
 * the declaration, the keyword and the raw mergeRascunho text. Any failure returns null and leaves
 * the cause in exception.
 */
package br.gov.miterio.receita.irpf.ui.task;

import android.app.Activity;
import android.os.AsyncTask;

import br.gov.miterio.receita.irpf.model.DEC;
import br.gov.miterio.receita.irpf.util.seguranca.AutenticadorToken;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.model.RetornoPadrao;
import br.gov.miterio.receita.rfb.util.HttpUtil;

/**
 * Task assincrona para autenticar e executar o serviço de importação da declaração.
 */
public class ImportarDeclaracaoTask extends AsyncTask<Void, Void, RetornoPadrao> {

    public Activity activity;
    public Exception exception;
    private DEC dec;
    private String palavraChave, mergeRascunho, fileUrl;

    private AutenticadorToken autenticadorToken;

    protected ImportarDeclaracaoTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected RetornoPadrao doInBackground(Void... voids) {
        try {
            if (!HttpUtil.isOnline(this.activity))
                throw new NoNetworkException();
            this.autenticadorToken = new AutenticadorToken(this.activity);
            // Authentication must succeed before the import, because an exception here skips
            // importarDeclaracao entirely.
            this.autenticadorToken.autentica(fileUrl);

            return DEC.importarDeclaracao(dec, palavraChave, mergeRascunho);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    public void setDec(DEC dec) {
        this.dec = dec;
    }

    public void setPalavraChave(String palavraChave) {
        this.palavraChave = palavraChave;
    }

    public void setMergeRascunho(String mergeRascunho) {
        this.mergeRascunho = mergeRascunho;
    }

    public String getMergeRascunho() {
        // Exactly "true" gives "S" and any other value gives "N"; setMergeRascunho must have been
        // called first.
        return (this.mergeRascunho.equals("true") ? "S" : "N");
    }

    public DEC getDec() {
        return this.dec;
    }

    public AutenticadorToken getAutenticadorToken() {
        // Null until doInBackground has created the authenticator.
        return this.autenticadorToken;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
