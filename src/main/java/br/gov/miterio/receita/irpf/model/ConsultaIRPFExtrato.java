/*
 * Serializable summary of one declaration entry. ExtratoDeclaracao.obterExtratoDeclaracao reads
 * its hash, nd, exercicioDeclaracao, codigoSituacaoDeclaracao and resultadoDeclaracao to build
 * both the request body and the header data.
 */
package br.gov.miterio.receita.irpf.model;

import java.io.Serializable;

public class ConsultaIRPFExtrato implements Serializable {

    private static final long serialVersionUID = 1L;

    public int exercicioDeclaracao;

    public String dataEntrega;

    public int codigoSituacaoDeclaracao;

    public String situacaoDeclaracao;

    public String resultadoDeclaracao;

    public String textoResultadoDeclaracao;

    public int codigoExibicao;

    public String mensagem;

    public String hash;

    public String nd;

}
