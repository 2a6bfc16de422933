/*
 * Sends the DEC given through setDec to the service for a draft check in the background. On any
 * failure, including having no network, the error is kept in exception and null is returned.
 */
package br.gov.miterio.receita.irpf.ui.task;

import android.app.Activity;
import android.os.AsyncTask;

import br.gov.miterio.receita.irpf.model.DEC;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.model.RetornoPadrao;
import br.gov.miterio.receita.rfb.util.HttpUtil;

public class VerificarRascunhoTask extends AsyncTask<Void, Void, RetornoPadrao> {

	private DEC dec;
	public Activity activity;

	public Exception exception;

	protected VerificarRascunhoTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected RetornoPadrao doInBackground(Void... params) {
		RetornoPadrao retorno = null;
		try {
			if (!HttpUtil.isOnline(activity)) {
				throw new NoNetworkException();
			}

			retorno = DEC.verificarRascunho(this.dec);
		} catch (Exception e) {
			exception = e;
		}
		return retorno;
	}

	public void setDec(DEC dec) {
		this.dec = dec;
	}

	/**
	 * Returns the same object that was checked, so the result handler can tell which draft it
	 * belongs to.
	 */
	public DEC getDec() {
		return dec;
	}

}
