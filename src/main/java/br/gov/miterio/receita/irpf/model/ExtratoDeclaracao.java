/*
 * Fetches the detailed statement of one declaration and updates local unread-notification state.
 * obterExtratoDeclaracao posts the selected ConsultaIRPFExtrato's identifiers with the token, then
 * checks the message and the return code. On code 0901 it deletes the stored token for the CPF. On
 * success it removes the viewed exercicio from the pending list of the followed SituacaoDeclaracao
 * before returning the statement.
 */
package br.gov.miterio.receita.irpf.model;

import br.gov.miterio.receita.irpf.exception.TokenExcluidoException;
import br.gov.miterio.receita.irpf.model.parametros.ExtratoIRPFParam;
import br.gov.miterio.receita.irpf.util.Constantes;
import br.gov.miterio.receita.rfb.exception.AmbienteIndisponivelException;
import br.gov.miterio.receita.rfb.exception.ErroGenericoServidorException;
import br.gov.miterio.receita.rfb.exception.NenhumRegistroEncontradoException;
import br.gov.miterio.receita.rfb.exception.ParametrosInformadosNaoInformadosException;
import br.gov.miterio.receita.rfb.exception.UsuarioSemPermissaoDeAcessoException;
import br.gov.miterio.receita.rfb.model.CodigoRetorno;
import br.gov.miterio.receita.rfb.model.HeaderPadrao;
import br.gov.miterio.receita.rfb.model.RetornoPadrao;
import br.gov.miterio.receita.rfb.util.URLConnectionUtil;

import java.io.Serializable;
import java.util.StringTokenizer;

import nl.afas.cordova.plugin.secureLocalStorage.SecureLocalStorage;

public class ExtratoDeclaracao extends RetornoPadrao implements Serializable {

    public DetalheIRPFExtrato detalheIRPFExtrato;

    public Debito debito;

    public String[] listTextosMalha;

    public String[] listTitulosMalha;

    /**
     * Needs non-null token and extratoSelecionado. Unlike Darf.consultarDarf, the cpf is sent as
     * given, with no normalization or validation.
     */
    public static ExtratoDeclaracao obterExtratoDeclaracao(String cpf, Token token, ConsultaIRPFExtrato extratoSelecionado) {
        String url = "https://movel02.receita.miterio.gov.br:443/servicos-rfb/v2/ExtratoIRPF/detalhar";

        // Joins cpf, hash, nd, exercicio, situation code, result, token id and key with no
        // separators. The int fields are appended as decimal text, the same form as the
        // String.valueOf values placed in the body.
        String dados = cpf + extratoSelecionado.hash + extratoSelecionado.nd + extratoSelecionado.exercicioDeclaracao
                + extratoSelecionado.codigoSituacaoDeclaracao + extratoSelecionado.resultadoDeclaracao + token.token + token.palavraChave;

        HeaderPadrao headerPadrao = new HeaderPadrao("IRPF", Constantes.VERSAO, Constantes.DISPOSITIVO, "3.2", dados);

        ExtratoDeclaracao declaracao = null;

        try {
            ExtratoIRPFParam param = new ExtratoIRPFParam();
            param.cpf = cpf;
            param.hash = extratoSelecionado.hash;
            param.nd = extratoSelecionado.nd;
            param.exercicio = String.valueOf(extratoSelecionado.exercicioDeclaracao);
            param.codigoSituacao = String.valueOf(extratoSelecionado.codigoSituacaoDeclaracao);
            param.resultadoDeclaracao = extratoSelecionado.resultadoDeclaracao;
            param.id = token.token;
            param.senha = token.palavraChave;

            declaracao = URLConnectionUtil.doPost(url, headerPadrao, param, ExtratoDeclaracao.class);

        } catch(Exception e) {
            // Any request or parse failure is reported as AmbienteIndisponivelException; the cause
            // is only printed.
            e.printStackTrace();
            throw new AmbienteIndisponivelException();
        }

        if(declaracao == null) {
            throw new AmbienteIndisponivelException();
        }

        String codigoRetorno = declaracao.codigoRetorno;

        String mensagem = declaracao.mensagemRetorno;

        // A non-null message is accepted only if it contains SUCESSO. Any other message throws
        // before the return code is checked, so it takes precedence over the codes below. A null
        // message passes.
        if(mensagem != null && !mensagem.contains("SUCESSO")){
            throw new ErroGenericoServidorException(mensagem);
        }

        // The return codes are checked in this order. Any code not listed falls through as
        // success.
        if(CodigoRetorno.ERRO_99.getValue().equals(codigoRetorno)) {
            throw new AmbienteIndisponivelException();
        } else if(CodigoRetorno.ERRO_01.getValue().equals(codigoRetorno)) {
            throw new ParametrosInformadosNaoInformadosException();
        } else if(CodigoRetorno.ERRO_02.getValue().equals(codigoRetorno)) {
            throw new UsuarioSemPermissaoDeAcessoException();
        } else if(CodigoRetorno.ERRO_03.getValue().equals(codigoRetorno)) {
            throw new NenhumRegistroEncontradoException();
        }else if(CodigoRetorno.ERRO_0901.getValue().equals(codigoRetorno)){
            // Code 0901 deletes the stored token for this CPF. A storage error is only logged, and
            // the caller is told that the token was excluded either way.
            try {
                Token.obterToken(cpf).delete();
            } catch (SecureLocalStorage.SecureLocalStorageException e) {
                e.printStackTrace();
            }
            throw new TokenExcluidoException(mensagem);
        }

        // Only a SituacaoDeclaracao already followed for this cpf, with naoLido equal to 1, is
        // changed. Otherwise the statement is returned with no local update.
        SituacaoDeclaracao situacaoDeclaracao = SituacaoDeclaracao.obterAcompanhado(cpf);

        // Remover o exercício da declaração acessada das notificações não lidas.
        if(situacaoDeclaracao != null && situacaoDeclaracao.naoLido.intValue() == 1){

            // exerciciosNotificacao must be non-null here and is split on '|', with empty entries
            // skipped. Every entry that differs from the viewed exercicio is kept, so
            // "2017|2018|2019" viewed for 2018 becomes "2017|2019", and duplicates of the viewed
            // entry are dropped too.
            StringTokenizer stExercicios = new StringTokenizer(situacaoDeclaracao.exerciciosNotificacao, "|");

            String exercicios = null;

            while (stExercicios.hasMoreElements()){

                String exercicio = stExercicios.nextElement().toString();

                if(!String.valueOf(extratoSelecionado.exercicioDeclaracao).equalsIgnoreCase(exercicio)){
                    if(exercicios != null){
                        exercicios +="|";
                        exercicios += exercicio;
                    }else{
                        exercicios = exercicio;
                    }
                }

            }

            // If nothing remains, the declaration is marked read and its list is cleared.
            // Otherwise naoLido stays 1 with the shorter list.
            if(exercicios != null){
                situacaoDeclaracao.exerciciosNotificacao = exercicios;
            }else{
                situacaoDeclaracao.naoLido = 0;
                situacaoDeclaracao.exerciciosNotificacao = null;
            }

            // Saved in both cases, so the change outlives this call.
            situacaoDeclaracao.save();

        }

        return declaracao;
    }
}
