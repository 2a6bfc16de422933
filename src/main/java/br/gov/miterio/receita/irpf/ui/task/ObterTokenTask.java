/*
 * Requests a token in the background using the cpf, apelido and senha set before execute, and
 * saves it locally when asked. Failures are not thrown; they end up in exception and the result is
 * null.
 */
package br.gov.miterio.receita.irpf.ui.task;

import android.app.Activity;
import android.os.AsyncTask;

import br.gov.miterio.receita.irpf.model.Token;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.util.HttpUtil;

public class ObterTokenTask extends AsyncTask<Void, Void, Token> {

	private String cpf;
	private String apelido;
	private String senha;
	private boolean salvarChave;
	private Activity activity;

	/**
	 * Set when doInBackground fails, including when no network is found. Check it when the result
	 * is null.
	 */
	public Exception exception;

	protected ObterTokenTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Token doInBackground(Void... params) {
		Token token = null;

		try {
			if (!HttpUtil.isOnline(activity)) {
				throw new NoNetworkException();
			}

			token = Token.consultaToken(this.cpf,this.apelido, this.senha);
			// The token is saved only when one came back and salvarChave is true.
			if (token != null && this.salvarChave) {
				Token.saveToken(token);
			}

		} catch (Exception e) {
			exception = e;
			return null;
		}
		return token;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public void setApelido(String apelido) {
		this.apelido = apelido;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public void setSalvarChave(boolean salvarChave) {
		this.salvarChave = salvarChave;
	}

}
