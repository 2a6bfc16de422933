package br.gov.miterio.receita.irpf.ui.task;

import android.app.Activity;
import android.os.AsyncTask;

import br.gov.miterio.receita.irpf.exception.PalavraChaveNaoInformadaException;
import br.gov.miterio.receita.irpf.exception.TokenNaoEncontradoException;
import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;
import br.gov.miterio.receita.irpf.model.Token;
import br.gov.miterio.receita.rfb.exception.CPFInvalidoException;
import br.gov.miterio.receita.rfb.exception.CPFNaoInformadoException;
import br.gov.miterio.receita.rfb.exception.NoNetworkException;
import br.gov.miterio.receita.rfb.util.HttpUtil;
import br.gov.miterio.receita.rfb.util.Validador;

/**
 * Task assincrona para chamadas de consulta na nuvem.
 */
public class ConsultaSituacaoDeclaracaoTask extends AsyncTask<Void, Void, SituacaoDeclaracao> {
    public Activity activity;
    public Exception exception;

    /**
     * palavraChave defaults to "" so the check below works when it was never set. cpf has no
     * default, so setCpf must be called before execute.
     */
    private String cpf, palavraChave = "";
    private Token token;
    private boolean salvarChave;

    public ConsultaSituacaoDeclaracaoTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Metodo principal que ao ser executado, verifica se possui acesso a Internet.
     * Logo em seguida, verifica se o CPF foi informado e se o mesmo é valido e se não foi
     * previamente feito login na consulta da nuvem.
     * <p/>
     * Caso não haja login, obtém um novo token, que exige a palavra-chave informada.
     * Após consultar a situação da declaração, o token é salvo se assim foi solicitado.
     */
    @Override
    protected SituacaoDeclaracao doInBackground(Void... voids) {
        try {
            if (!HttpUtil.isOnline(this.activity))
                throw new NoNetworkException();
            // Checks run in order: network, then CPF present, then CPF valid. The CPF has already
            // been stripped of dots and hyphen by setCpf.
            if (cpf.equals(""))
                throw new CPFNaoInformadoException();
            if (!Validador.isCPFValido(cpf))
                throw new CPFInvalidoException();
            // An already logged-in CPF reuses its stored token and needs no keyword. Only a newly
            // obtained token requires palavraChave.
            if (Token.isLogado(cpf))
                token = Token.getToken(cpf);
            else {
                token = Token.obterToken(cpf);
                if (token == null) {
                    throw new TokenNaoEncontradoException();
                } else {
                    if (palavraChave.equals(""))
                        throw new PalavraChaveNaoInformadaException();
                    // The keyword is attached to the new token before the query that uses it.
                    token.palavraChave = palavraChave;
                }
            }

            SituacaoDeclaracao situacaoDeclaracao = SituacaoDeclaracao.obterSituacaoDeclaracao(cpf, token);

            // The token is saved only when the query returned data and the caller asked for it. If
            // salvarChave is true, an already stored token is saved again.
            if (situacaoDeclaracao != null) {
                if (salvarChave)
                    Token.saveToken(token);
            }
            return situacaoDeclaracao;
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    public void setCpf(String cpf) {
        // Removes dots and hyphens, e.g. "123.456.789-09" becomes "12345678909". The dot is
        // escaped because replaceAll takes a regex.
        this.cpf = cpf.replaceAll("\\.", "").replace("-", "");
    }

    public void setPalavraChave(String palavraChave) {
        this.palavraChave = palavraChave;
    }

    public String getPalavraChave() {
        return this.palavraChave;
    }

    public void setSalvarChave(boolean salvarChave) {
        this.salvarChave = salvarChave;
    }
}
