/*
 * Serializable record of one debt. Its exercicio and cotas feed the file names and installment
 * text that Darf builds, and ExtratoDeclaracao carries one of these in its debito field.
 */
package br.gov.miterio.receita.irpf.model;

import java.io.Serializable;
import java.util.List;

public class Debito implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = Debito.class.getSimpleName();

    public String exercicio;

    public String numeroDeclaracao;

    public String periodoApuracao;

    public String numeroDebito;

    public String codRetorno;

    public String mensagemRetorno;

    public String cpf;

    public String numeroProcesso;

    public String tipoNotificacao;

    public String notificacao;

    public String dataVencimentoNotificacao;

    public String debitoAutomatico;

    public int situacaoDebito;

    public String descricaoSituacaoDebito;

    public String unidadeMonetaria;

    public String descricaoUnidadeMonetaria;

    public int quantidadeCotas;

    public String valorOriginarioDebito;

    public String saldoDevedorDebito;

    /**
     * Installments of this debt. quantidadeCotas is a separate field, and nothing here keeps it
     * equal to the size of this list.
     */
    public List<Cota> cotas;

}
