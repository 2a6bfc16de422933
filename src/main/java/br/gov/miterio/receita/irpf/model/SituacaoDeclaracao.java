/*
 * Stores per-CPF declaration status rows in the SituacaoDeclaracao table and calls the remote
 * statement and tracking services. obterSituacaoDeclaracao posts the CPF with the token's
 * credentials and turns return codes into exceptions. registrarAcompanhar tells the server to
 * start or stop tracking, then writes or deletes the local row. The favourite and tracked queries
 * all read the same table by cpf. The badge counter is the number of rows with naoLido = 1,
 * written to the secure local storage under totalPushs.
 */
package br.gov.miterio.receita.irpf.model;

import android.app.Activity;
import android.util.Log;

import br.gov.miterio.receita.irpf.exception.OperacaoInvalidaException;
import br.gov.miterio.receita.irpf.exception.SenhaInvalidaException;
import br.gov.miterio.receita.irpf.exception.TokenExcluidoException;
import br.gov.miterio.receita.irpf.model.parametros.ExtratoIRPFParam;
import br.gov.miterio.receita.irpf.model.resultado.ExtratoIRPFResult;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.activity.IrpfCordovaActivity;
import br.gov.miterio.receita.irpf.util.Constantes;
import br.gov.miterio.receita.rfb.exception.AmbienteIndisponivelException;
import br.gov.miterio.receita.rfb.exception.ErroGenericoServidorException;
import br.gov.miterio.receita.rfb.exception.ParametrosInformadosNaoInformadosException;
import br.gov.miterio.receita.rfb.exception.UsuarioSemPermissaoDeAcessoException;
import br.gov.miterio.receita.rfb.model.CodigoRetorno;
import br.gov.miterio.receita.rfb.model.HeaderPadrao;
import br.gov.miterio.receita.rfb.util.DatabaseUtil;
import br.gov.miterio.receita.rfb.util.URLConnectionUtil;

import com.alienlabz.activerecord.Model;
import com.alienlabz.annotation.Transient;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.afas.cordova.plugin.secureLocalStorage.SecureLocalStorage;

/**
 * <p>Classe que simula o objeto de domínio SituacaoDeclaracao do WebService.</p>
 *
 */
public class SituacaoDeclaracao extends Model implements Serializable, Comparable<SituacaoDeclaracao> {

    @Transient
    private static final long serialVersionUID = 1L;

    /**
     * Adds the naoLido column as NOT NULL with default 0, so rows stored before the column existed
     * read as 0.
     */
    @Transient
    public static final String ALTER_NAO_LIDO = "ALTER TABLE SituacaoDeclaracao ADD COLUMN naoLido INTEGER NOT NULL DEFAULT (0)";
    
    /**
     * Adds acompanhamento with default 0, the value registrarAcompanhar replaces with 1 on
     * operation I.
     */
    @Transient
    public static final String ALTER_ACOMPANHAMENTO = "ALTER TABLE SituacaoDeclaracao ADD COLUMN acompanhamento INTEGER NOT NULL DEFAULT (0)";

    /**
     * Adds exerciciosNotificacao as a nullable TEXT column; obterSituacaoDeclaracao copies it from
     * the stored row unchanged.
     */
    @Transient
    public static final String ALTER_EXERCICIOS_NOTIFICACAO = "ALTER TABLE SituacaoDeclaracao ADD COLUMN exerciciosNotificacao TEXT";

    /**
     * Delimiter for the several values kept together in the single exerciciosNotificacao text
     * column.
     */
    @Transient
    public static final String SEPARADOR_EXERCICIOS_NOTIFICACAO = "|";

    public String nomeContribuinte;

    public String cpf;

    /**
     * Held as text; compareTo joins it with horaConsulta by a space and parses the pair as
     * "dd/MM/yyyy HH:mm:ss", while the SQL ORDER BY clauses compare the stored strings.
     */
    public String dataConsulta;

    public String horaConsulta;

    /**
     * This and the next three fields are copied from the service response on each query.
     */
    @Transient
    public String retornoMensagem;

    @Transient
    public String codigoRetorno;

    @Transient
    public String mensagemRetorno;

    @Transient
    public List<ConsultaIRPFExtrato> listResultadoConsultaIRPFExtrato;

    /**
     * Credentials the instance was queried with; only obterSituacaoDeclaracao sets it.
     */
    @Transient
    public Token token;
    
    /**
     * Set to 0 on a fresh query result, kept from the stored row when one exists, and set to 1 by
     * registrarAcompanhar with operation I.
     */
    public Integer acompanhamento;
    
    /**
     * consultarAcompanhados(true) and the badge count select rows where this is 1; a null stored
     * value becomes 0 when obterSituacaoDeclaracao rewrites the row.
     */
    public Integer naoLido;

    public String exerciciosNotificacao;

    /**
     * Queries the statement service for the CPF and turns error codes into exceptions. On success
     * it builds a new instance. If a row for the CPF is already stored, the new data takes over
     * that row's _id, tracking flag, unread flag and notification years, and is saved in its
     * place. On a first query nothing is inserted and the result is returned unsaved.
     * token must be non-null.
     */
    public static SituacaoDeclaracao obterSituacaoDeclaracao(String cpf, Token token) {

        // The last header value joins cpf, token id and palavraChave with no separator, the same
        // three values placed in the request parameters below.
        HeaderPadrao header = new HeaderPadrao("IRPF", Constantes.VERSAO, Constantes.DISPOSITIVO, "3.2",
                cpf + token.token + token.palavraChave);
        String url = null;
        String metodo = "/v2/ExtratoIRPF/consultar";

        // Token.ePraValidarToken returns true for every CPF, so this request always goes to the
        // validation endpoint.
        if (Token.ePraValidarToken(cpf)) {
            metodo = "/v2/ExtratoIRPF/consultar/validacao";
        }

        url = "https://movel02.receita.miterio.gov.br:443/servicos-rfb" + metodo;

        ExtratoIRPFResult extratoIRPFResult = null;
        // Any exception from the POST, including a failure to read the reply, is reported as
        // AmbienteIndisponivelException, and the cause is not kept.
        try {
            ExtratoIRPFParam extratoIRPFParam = new ExtratoIRPFParam();
            extratoIRPFParam.cpf = cpf;
            extratoIRPFParam.id = token.token;
            extratoIRPFParam.senha = token.palavraChave;
            extratoIRPFResult = URLConnectionUtil.doPost(url, header, extratoIRPFParam, ExtratoIRPFResult.class);
        } catch (Exception e) {
            throw new AmbienteIndisponivelException();
        }

        if (extratoIRPFResult == null) {
            throw new AmbienteIndisponivelException();
        }

        SituacaoDeclaracao situacaoDeclaracao = null;
        String codigoRetorno = extratoIRPFResult.codigoRetorno;
        String mensagemRetorno = extratoIRPFResult.mensagemRetorno;

        // Known codes are checked before the message text, so a known error code throws even when
        // the message contains SUCESSO.
        if (CodigoRetorno.ERRO_0908.getValue().equals(codigoRetorno)) {

            throw new SenhaInvalidaException(mensagemRetorno);

        } else if (CodigoRetorno.ERRO_0901.getValue().equals(codigoRetorno)) {
            // Deletes the stored Token for this CPF; any failure here, including a null from
            // obterToken, is swallowed so TokenExcluidoException is still thrown.
            try {
                Token.obterToken(cpf).delete();
            } catch (Exception e) {
            }
            throw new TokenExcluidoException(mensagemRetorno);

        } else if (CodigoRetorno.ERRO_99.getValue().equals(codigoRetorno)) {
            Log.i("UrlRequisitada", url);
            Log.e("AmbienteIndisponivel", extratoIRPFResult.exception);
            throw new AmbienteIndisponivelException();

        } else if (CodigoRetorno.ERRO_01.getValue().equals(codigoRetorno)) {
            Log.i("UrlRequisitada", url);
            Log.e("ParametrosNaoInformados", extratoIRPFResult.exception);
            throw new ParametrosInformadosNaoInformadosException();

        } else if (CodigoRetorno.ERRO_02.getValue().equals(codigoRetorno)) {
            Log.i("UrlRequisitada", url);
            Log.e("UsuarioSemPermissao", extratoIRPFResult.exception);
            throw new UsuarioSemPermissaoDeAcessoException();

        } else if (CodigoRetorno.ERRO_03.getValue().equals(codigoRetorno)) {
            Log.i("UrlRequisitada", url);
            Log.e("ErroGenericoServidor", extratoIRPFResult.exception);
            throw new ErroGenericoServidorException(mensagemRetorno);

        } else if (mensagemRetorno != null && !mensagemRetorno.contains("SUCESSO")) {
            Log.i("UrlRequisitada", url);
            Log.e("ErroGenericoServidor", extratoIRPFResult.exception);
            throw new ErroGenericoServidorException(mensagemRetorno);
        }

        situacaoDeclaracao = new SituacaoDeclaracao();
        situacaoDeclaracao.cpf = cpf;
        situacaoDeclaracao.token = token;
        situacaoDeclaracao.acompanhamento = 0;
        situacaoDeclaracao.naoLido = 0;
        situacaoDeclaracao.nomeContribuinte = extratoIRPFResult.nomeContribuinte;
        situacaoDeclaracao.dataConsulta = extratoIRPFResult.dataConsulta;
        situacaoDeclaracao.horaConsulta = extratoIRPFResult.horaConsulta;
        situacaoDeclaracao.retornoMensagem = extratoIRPFResult.retornoMensagem;
        situacaoDeclaracao.codigoRetorno = extratoIRPFResult.codigoRetorno;
        situacaoDeclaracao.mensagemRetorno = extratoIRPFResult.mensagemRetorno;
        situacaoDeclaracao.listResultadoConsultaIRPFExtrato = extratoIRPFResult.listResultadoConsultaIRPFExtrato;

        // obterAcompanhado matches on cpf alone, so any stored row for the CPF is reused, whatever
        // its acompanhamento value.
        SituacaoDeclaracao sAnterior = obterAcompanhado(cpf);
        if(sAnterior != null){
            situacaoDeclaracao._id = sAnterior._id;
            situacaoDeclaracao.acompanhamento = sAnterior.acompanhamento;
            situacaoDeclaracao.naoLido = sAnterior.naoLido != null ? sAnterior.naoLido : 0;
            situacaoDeclaracao.exerciciosNotificacao = sAnterior.exerciciosNotificacao;
            situacaoDeclaracao.save();
        }

        return situacaoDeclaracao;
    }

    /**
     * Returns the rows newest first: compareTo sorts by parsed date and time ascending, then the
     * list is reversed, replacing the text ORDER BY of the query.
     */
    public static List<SituacaoDeclaracao> consultarAcompanhados() {
        List<SituacaoDeclaracao> listSituacaoDeclaracao = consultarAcompanhados(false);
        Collections.sort(listSituacaoDeclaracao);
        Collections.reverse(listSituacaoDeclaracao);
        return listSituacaoDeclaracao;
    }

    /**
     * With somenteNaoLidos the condition has no ORDER BY, so unread rows come back in database
     * order; otherwise 1=1 keeps a valid WHERE clause in front of the ORDER BY.
     */
    public static List<SituacaoDeclaracao> consultarAcompanhados(boolean somenteNaoLidos) {
        String condicao = " 1=1 ORDER BY dataConsulta, horaConsulta";
        if(somenteNaoLidos){
            condicao = " naoLido = 1";
        }

        return Model.where(SituacaoDeclaracao.class, condicao);
    }

    /**
     * Returns the first row for the CPF in text order of dataConsulta then horaConsulta, or null
     * when there is none.
     */
    public static SituacaoDeclaracao getSituacaoFavorito(String cpf) {
        String             condicao             = "cpf = ? " + "ORDER BY dataConsulta, horaConsulta";
        List<SituacaoDeclaracao> listSituacaoDeclaracao = Model.where(SituacaoDeclaracao.class, condicao, cpf);

        SituacaoDeclaracao        situacaoDeclaracao        = null;
        if (listSituacaoDeclaracao.size() > 0) {
            situacaoDeclaracao = listSituacaoDeclaracao.get(0);
        }
        return situacaoDeclaracao;
    }

    /**
     * True when at least one row exists for the CPF; the ORDER BY does not change the result.
     */
    public static boolean isFavorito(String cpf) {
        String             condicao             = "cpf = ? ORDER BY dataConsulta, horaConsulta";
        List<SituacaoDeclaracao> listSituacaoDeclaracao = Model.where(SituacaoDeclaracao.class, condicao, cpf);
        return listSituacaoDeclaracao.size() > 0;
    }

    /**
     * Toggles the favourite: when rows exist, every row for the CPF is deleted, the instance's _id
     * is cleared and true is returned; otherwise the result of DatabaseUtil.gravarFavorito with
     * the history limit is returned.
     */
    public static boolean setFavorito(SituacaoDeclaracao situacaoDeclaracao) {

        if (isFavorito(situacaoDeclaracao.cpf)) {

            Model.executeSQL("DELETE FROM SituacaoDeclaracao WHERE cpf = ?", situacaoDeclaracao.cpf);
            situacaoDeclaracao._id = null;
            return true;
        }

        return DatabaseUtil.gravarFavorito(situacaoDeclaracao, Constantes.MAX_HISTORICO_ACOMPANHAR_DECLARACAO);
    }

    @Override
    public int compareTo(SituacaoDeclaracao sd) {
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe, so this one is never shared.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("pt", "BR"));

        Date dataConsulta = null;
        try {
            dataConsulta = sdf.parse(this.dataConsulta + " " + this.horaConsulta);
        } catch (ParseException e) {
        }

        Date dataConsultaParam = null;
        try {
            dataConsultaParam = sdf.parse(sd.dataConsulta + " " + sd.horaConsulta);
        } catch (ParseException e) {

        }

        return dataConsulta.compareTo(dataConsultaParam);
    }

    public static Boolean registrarAcompanhar(SituacaoDeclaracao situacaoDeclaracao, String idToken, String operacao) {

        // The last header value joins cpf, idToken, the fixed "A" sent as so, and operacao.
        HeaderPadrao header = new HeaderPadrao("IRPF", Constantes.VERSAO, Constantes.DISPOSITIVO, "3.2",
                situacaoDeclaracao.cpf + idToken + "A" + operacao);

        String url = "https://movel02.receita.miterio.gov.br:443/servicos-rfb/v2/IRPF/acompanhar";

        Boolean isOk = Boolean.valueOf(false);

        ExtratoIRPFResult acompanharResult = null;
        try {
            ExtratoIRPFParam acompanharParam = new ExtratoIRPFParam();
            acompanharParam.cpf = situacaoDeclaracao.cpf;
            acompanharParam.id = idToken;
            acompanharParam.so = "A";
            acompanharParam.operacao = operacao;
            acompanharResult = URLConnectionUtil.doPost(url, header, acompanharParam, ExtratoIRPFResult.class);
        } catch (Exception e) {
            throw new AmbienteIndisponivelException();
        }

        if (acompanharResult == null) {
            throw new AmbienteIndisponivelException();
        }

        String codigoRetorno = acompanharResult.codigoRetorno;

        // Only codes 99 and 01 are treated as errors; every other code, null included, counts as
        // success.
        if (CodigoRetorno.ERRO_99.getValue().equals(codigoRetorno)) {
            throw new AmbienteIndisponivelException();
        } else if (CodigoRetorno.ERRO_01.getValue().equals(codigoRetorno)) {
            throw new OperacaoInvalidaException();
        } else {
            isOk = true;
        }

        // Reuses the stored row's _id when there is one, so gravarAcompanhamento receives the
        // existing identity with acompanhamento set to 1.
        if (operacao.equals("I")) {
            SituacaoDeclaracao sAnterior = SituacaoDeclaracao.obterAcompanhado(situacaoDeclaracao.cpf);
            situacaoDeclaracao._id = sAnterior != null ? sAnterior._id : null;
            situacaoDeclaracao.acompanhamento = 1;
            DatabaseUtil.gravarAcompanhamento(situacaoDeclaracao, Constantes.MAX_HISTORICO_ACOMPANHAR_DECLARACAO);
        } else if (operacao.equals("R")) {
            // Copies the stored row's _id onto the given instance so that delete removes that row;
            // with no stored row, nothing local changes.
            SituacaoDeclaracao sAnterior = SituacaoDeclaracao.obterAcompanhado(situacaoDeclaracao.cpf);
            if(sAnterior != null){
                situacaoDeclaracao._id = sAnterior._id;
                situacaoDeclaracao.delete();
            }
        }

        return isOk;
    }

    /**
     * Runs a raw SELECT without ORDER BY and returns the first matching row, or null; it does not
     * filter on acompanhamento.
     */
    public static SituacaoDeclaracao obterAcompanhado(String cpf) {
        List<SituacaoDeclaracao> listSituacaoDeclaracao = Model.createSQLQuery(
                SituacaoDeclaracao.class, "SELECT * FROM SituacaoDeclaracao WHERE cpf = ? ", cpf);

        SituacaoDeclaracao sd = null;
        if (listSituacaoDeclaracao.size() > 0) {
            sd = listSituacaoDeclaracao.get(0);
        }
        return sd;
    }

    /**
     * Writes total under "totalPushs". A Cordova activity's web view supplies the storage
     * instance; otherwise the activity or the application context does. A storage failure is
     * logged and dropped.
     */
    public static void recarregarContadorBadge(Activity activity, int total) {

        SecureLocalStorage secureLocalStorage;
        if(activity instanceof IrpfCordovaActivity) {
            secureLocalStorage = SecureLocalStorage.getInstance(  ((IrpfCordovaActivity) activity).getAppView());
        } else {
            // Sem activity (mensagem da nuvem com o aplicativo fechado), o contexto da aplicação
            secureLocalStorage = SecureLocalStorage.getInstance(activity != null ? activity : IRPFApplication.getContext());
        }
        try {
            secureLocalStorage.setItem("totalPushs", total);
        } catch (SecureLocalStorage.SecureLocalStorageException e) {
            Log.i(e.getClass().getName(), e.getMessage());
            e.printStackTrace();
        }
    }

    public static void recarregarContadorBadge(Activity activity) {
        // The badge total is the number of rows with naoLido = 1.
        int total = consultarAcompanhados(true).size();
        recarregarContadorBadge(activity, total);
    }

}
