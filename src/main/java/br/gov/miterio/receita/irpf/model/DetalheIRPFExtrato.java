/*
 * Serializable declaration detail held in ExtratoDeclaracao.detalheIRPFExtrato. Counts and codes
 * are held as Strings too, so nothing checks quantidadeMalha against the length of the
 * titulosMalha or textosMalha arrays.
 */
package br.gov.miterio.receita.irpf.model;

import java.io.Serializable;

public class DetalheIRPFExtrato implements Serializable{

    private static final long serialVersionUID = 1L;

    public String cpf;

    public String nomeContribuinte;

    public String resultado;

    public String codSituacao;

    public String descSituacao;

    public String observacao;

    public String quantidadeMalha;

    public String[] titulosMalha;

    public String[] textosMalha;

    public String agencia;

    public String msgInfo;

    public String lote;

    public String disponivelEm;

    public String msgStatus;

    public String codRetorno;

    public String cpfFormatado;

    public String msgRetorno;

    public String erro;

    public String observacao2;

    public String banco;
}
