package br.gov.miterio.receita.irpf.ui.task;

import android.app.Activity;
import android.os.AsyncTask;

import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;
import br.gov.miterio.receita.irpf.ui.activity.AcompanharDeclaracaoActivity;
import br.gov.miterio.receita.irpf.ui.activity.ExtratoActivity;
import br.gov.miterio.receita.irpf.util.GCM;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.util.HttpUtil;

import java.lang.ref.WeakReference;

/**
 * Task utilizada para registrar na nuvem o código referente ao DeviceId do aparelho
 * disponivel para acompanhar a situacao da declaração
 */
public class AcompanharDeclaracaoTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Held strongly for the whole life of the task.
     */
    public Activity activity;
    public Exception exception;

    private String operacao;

    private SituacaoDeclaracao declaracao;

    public WeakReference<AcompanharDeclaracaoActivity> declaracaoActivityWeakRef;
    public WeakReference<ExtratoActivity> extratoActivityWeakRef;

    protected AcompanharDeclaracaoTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Metodo principal que ao ser executado, verifica se possui acesso a Internet.
     * Logo em seguida verifica se o aparelho já está registrado na nuvem e, caso não esteja,
     * efetua o registro. Por fim, executa o serviço de acompanhamento da declaração
     * com a operação informada.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            if (!HttpUtil.isOnline(this.activity))
                throw new NoNetworkException();

            // If no registration id is stored, the device registers with the cloud service here,
            // on the background thread. The id is then read again and that value is sent.
            String idPush = GCM.getRegistrationId(activity.getApplicationContext());
            if (idPush.isEmpty() || idPush.equals("")) {
                new GCM().registrarNuvem(this.activity, false);
                idPush = GCM.getRegistrationId(activity.getApplicationContext());
            }

            // The operation set through setOperacao decides what the service does. A null result
            // means exception holds the cause.
            return SituacaoDeclaracao.registrarAcompanhar(this.declaracao, idPush, this.operacao);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    public void setDeclaracao(SituacaoDeclaracao declaracao) {
        this.declaracao = declaracao;
    }

    public void setOperacao(String operacao) {
        this.operacao = operacao;
    }

    public String getOperacao() {
        return operacao;
    }
}
