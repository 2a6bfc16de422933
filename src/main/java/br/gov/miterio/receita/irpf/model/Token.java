/*
 * Keeps per-CPF access tokens with their keyword and obtains new tokens from the remote token
 * service. The static localStorage field chooses the store. After init, items live in the Cordova
 * SecureLocalStorage keyed by CPF. While it is null, a SharedPreferences file named after the CPF
 * holds private_token and private_password. Token rows are also saved in the Model table, and
 * obterTokens merges those rows with the stored copies.
 */
package br.gov.miterio.receita.irpf.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import br.gov.miterio.receita.irpf.model.parametros.TokenEcacParam;
import br.gov.miterio.receita.irpf.model.resultado.TokenEcacResult;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.activity.IrpfCordovaActivity;
import br.gov.miterio.receita.irpf.util.Constantes;
import br.gov.miterio.receita.rfb.exception.AmbienteIndisponivelException;
import br.gov.miterio.receita.rfb.exception.CPFInvalidoException;
import br.gov.miterio.receita.rfb.exception.CPFNaoInformadoException;
import br.gov.miterio.receita.rfb.exception.ErroGenericoServidorException;
import br.gov.miterio.receita.rfb.model.CodigoRetorno;
import br.gov.miterio.receita.rfb.model.HeaderPadrao;
import br.gov.miterio.receita.rfb.util.URLConnectionUtil;
import br.gov.miterio.receita.rfb.util.Validador;

import com.alienlabz.activerecord.Model;
import com.alienlabz.annotation.Transient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nl.afas.cordova.plugin.secureLocalStorage.SecureLocalStorage;

public class Token extends Model implements Serializable {

    private static final String TAG = "Token";
    /**
     * Shared by every static method; it stays null until init runs, and while null, reads and
     * writes go to SharedPreferences.
     */
    protected static SecureLocalStorage localStorage;

    @Transient
    private static final long serialVersionUID = 1L;

    public String cpf;

    /**
     * Keyword sent with the token; isLogado treats null or empty as logged out, and
     * clearPalavraChave sets it to empty on the secure path.
     */
    @Transient
    public String palavraChave;

    public String apelido;

    public String token;

    /**
     * Uses the Cordova web view when the activity is an IrpfCordovaActivity, else the activity
     * itself; the result replaces the static field for all later calls.
     */
    public static SecureLocalStorage init(Activity activity) {
        localStorage = activity instanceof IrpfCordovaActivity
                ? SecureLocalStorage.getInstance(((IrpfCordovaActivity) activity).getAppView())
                : SecureLocalStorage.getInstance(activity);
        return localStorage;
    }

    /**
     * The secure path stores the whole object under the CPF; the preference path writes only token
     * and keyword, and apply() saves them asynchronously.
     */
    public static void saveToken(Token token) throws SecureLocalStorage.SecureLocalStorageException {
        if (localStorage != null) {
            localStorage.setItem(token.cpf, token);

        } else {
            SharedPreferences.Editor preferences = getSharedPreferences(token.cpf).edit();
            preferences.putString("private_token", token.token);
            preferences.putString("private_password", token.palavraChave);
            preferences.apply();
        }

    }

    /**
     * Tries secure storage first and falls back to the CPF-named preferences when it is absent or
     * holds no item. A result without a token becomes null, so an entry holding only a keyword
     * counts as missing.
     */
    public static Token getToken(String cpf) throws SecureLocalStorage.SecureLocalStorageException {

        Token item = null;
        if (localStorage != null) {
            item = localStorage.getItem(cpf, Token.class);
        }

        if (item == null) {
            item = new Token();
            item.cpf = cpf;
            item.token = getSharedPreferences(item.cpf).getString("private_token", null);
            item.palavraChave = getSharedPreferences(item.cpf).getString("private_password", null);
        }

        return item.token == null ? null : item;
    }

    /**
     * Removes only the preferences file; secure storage items and Model rows stay as they are.
     */
    public static boolean deleteToken(String cpf) {
        // Context.deleteSharedPreferences exists only from API 24; before it the file is emptied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return IRPFApplication.getContext().deleteSharedPreferences(cpf);
        }
        return getSharedPreferences(cpf).edit().clear().commit();
    }

    private static SharedPreferences getSharedPreferences(String cpf) {
        return IRPFApplication.getContext().getSharedPreferences(cpf, Context.MODE_PRIVATE);
    }

    /**
     * Logged in means a token exists and its keyword is non-empty; a storage error reads as logged
     * out.
     */
    public static boolean isLogado(String cpf) {
        Token token = null;
        try {
            token = getToken(cpf);
            if (token != null && (token.palavraChave == null || token.palavraChave.equals(""))) {
                token = null;
            }
        } catch (SecureLocalStorage.SecureLocalStorageException ssle) {
            return false;
        }

        return token != null;
    }

    public static void clearToken(String cpf) throws SecureLocalStorage.SecureLocalStorageException {
        if (localStorage != null) {
            localStorage.removeItem(cpf);
        } else {
            SharedPreferences.Editor preferences = getSharedPreferences(cpf).edit();
            preferences.clear();
            preferences.apply();
        }
    }

    /**
     * On the secure path the token stays and only the keyword is blanked, so getToken still
     * returns it while isLogado is false. The preference path clears the whole file, token
     * included.
     */
    public static void clearPalavraChave(String cpf) throws SecureLocalStorage.SecureLocalStorageException {
        if (localStorage != null) {
            Token token = localStorage.getItem(cpf, Token.class);
            if (token != null) {
                token.palavraChave = "";
                localStorage.setItem(cpf, token);
            }
        } else {
            SharedPreferences.Editor preferences = getSharedPreferences(cpf).edit();
            preferences.clear();
            preferences.apply();
        }
    }


    /**
     * Reads the secure item when storage is set, else the first Model row matched by
     * Constantes.SELECT_TOKEN; either way the result may be null.
     */
    public static Token obterToken(String cpf) throws SecureLocalStorage.SecureLocalStorageException {

        Token token = null;
        if (!ePraValidarToken(cpf)) {
            return obterTokenSemValidacao(cpf);
        }

        if (localStorage != null) {
            token = localStorage.getItem(cpf, Token.class);
        } else {
            List<Token> listToken = Model.createSQLQuery(
                    Token.class, Constantes.SELECT_TOKEN, cpf);

            if (listToken.isEmpty()) {
                return null;
            }

            token = listToken.get(0);
        }

        return token;
    }

    /**
     * Builds a Token from fixed values without reading or writing any storage.
     */
    public static Token obterTokenSemValidacao(String cpf) {
        Token tokenDesenv = new Token();
        tokenDesenv.apelido = "dispositivo";
        tokenDesenv.cpf = cpf;
        tokenDesenv.token = "YOUR_DEVICE_TOKEN";
        tokenDesenv.palavraChave = "dispositivo";
        return tokenDesenv;
    }

    public static List<Token> obterTokens(String cpf) {

        return createSQLQuery(
                Token.class, Constantes.SELECT_TOKEN, cpf);
    }

    /**
     * Returns one entry per Model row. Each row is replaced by the copy from getToken, which
     * carries the keyword, and the row itself is used when that copy is missing or the read fails.
     */
    public static List<Token> obterTokens() {

        List<Token> tokens = findAll(Token.class);
        List<Token> tokensCriptografados = new ArrayList<Token>();
        for (Token token : tokens) {
            Token tokenCriptografado = null;
            try {
                tokenCriptografado = getToken(token.cpf);
            }catch (SecureLocalStorage.SecureLocalStorageException sse){
            }
            if (tokenCriptografado != null) {
                tokensCriptografados.add(tokenCriptografado);
            } else {
                tokensCriptografados.add(token);
            }
        }
        return tokensCriptografados;
    }

    public static Token consultaToken(String cpf, String apelido, String palavraChave) {

        // Only dots and hyphens are removed; spaces or other characters stay and reach the
        // validator.
        cpf = cpf.replaceAll("\\.", "").replace("-", "");

        if (cpf.equals("")) {
            throw new CPFNaoInformadoException();

        } else if (!Validador.isCPFValido(cpf)) {
            throw new CPFInvalidoException();

        }

        String url = null;
        String metodoEcac = "/v2/Util/obter/tokenEcac";
        if ("pro".equalsIgnoreCase("DEV")) {
            metodoEcac = "/v2/Util/obter/tokenEcac";
        }
        url = "https://movel02.receita.miterio.gov.br:443/servicos-rfb" + metodoEcac;

        // Unlike the other requests, this header has no fifth value built from the credentials.
        HeaderPadrao header = new HeaderPadrao("IRPF", Constantes.VERSAO, Constantes.DISPOSITIVO, "3.2");
        TokenEcacResult tokenEcacResult = null;
        try {
            TokenEcacParam tokenEcacParam = new TokenEcacParam();
            tokenEcacParam.apelido = apelido;
            tokenEcacParam.cpf = cpf;
            tokenEcacParam.senha = palavraChave;
            tokenEcacResult = URLConnectionUtil.doPost(url, header, tokenEcacParam, TokenEcacResult.class);
        } catch (Exception e) {
            throw new AmbienteIndisponivelException();
        }

        if (tokenEcacResult == null) {
            throw new AmbienteIndisponivelException();
        }

        String codigoRetorno = tokenEcacResult.codigoRetorno;
        String mensagemRetorno = tokenEcacResult.mensagemRetorno;

        Token token = null;
        if (CodigoRetorno.OK.getValue().equals(codigoRetorno)) {
            // Reuses the stored token object only when more than one Model row exists for the CPF;
            // with zero or one row, a fresh Token without an _id is used.
            if (obterTokens(cpf).size() > 1) {
                try {
                    token = obterToken(cpf);
                } catch (SecureLocalStorage.SecureLocalStorageException e) {
                    token = new Token();
                }
                // The secure storage may hold no item for this CPF.
                if (token == null) {
                    token = new Token();
                }
            } else {
                token = new Token();
            }
            token.cpf = cpf;
            token.apelido = apelido;
            token.token = tokenEcacResult.token;
            // The keyword is cleared before the secure write, so the secure item holds the token
            // alone. It is then restored for save() and the returned object, and a failed secure
            // write is ignored.
            token.palavraChave = null;
            if (localStorage != null) {
                try {
                    localStorage.setItem(token.cpf, token);
                } catch (SecureLocalStorage.SecureLocalStorageException e) {
                }
            }
            token.palavraChave = palavraChave;
            token.save();

        } else if (mensagemRetorno != null && !mensagemRetorno.contains("Sucesso")) {
            Log.e("UrlRequisitada", url);
            Log.e("ErroGenericoServidor", mensagemRetorno);
            throw new ErroGenericoServidorException(mensagemRetorno);
        } else {
            throw new AmbienteIndisponivelException();
        }

        return token;
    }

    /**
     * Returns true for every CPF, so obterToken and obterSituacaoDeclaracao take their validation
     * branches.
     */
    public static boolean ePraValidarToken(String cpf) {
        return true;
    }

}
