/*
 * Serializable record of one installment of a debt, held in Debito.cotas and read by Darf when
 * building slips. Two helpers classify it by its numeric situacaoCota.
 */
package br.gov.miterio.receita.irpf.model;

import java.io.Serializable;

public class Cota implements Serializable {

    private static final long serialVersionUID = 1L;

    public String numeroDebito;

    public String numeroProcesso;

    public String numeroDeclaracao;

    public String codigoReceita;

    public String descricaoIndicadorEncargo;

    public String notificacaoCota;

    public String dataVencimentoCota;

    public String dataProrrogadaCota;

    public String exercicio;

    public int numeroComponente;

    public String valorOriginario;

    public String valorSaldoCota;

    public String valorMulta;

    public String saldoDevedorDebito;

    public int situacaoCota;

    public String descricaoSituacaoCota;
    
    public String dataVencimentoMultaOficio;
    
    public String indicadorEncargo;
    
    public String valorOriginarioCota;

    public String alocacao;

    //Validação botão de gerar darf
    public boolean validarGerarDarf(){
        // True only for situacaoCota 11, 14, 31 or 41. Any other value, including the int default
        // 0 when unset, gives false.
        return situacaoCota==11 || situacaoCota==14 || situacaoCota==31 || situacaoCota==41;
    }

    public boolean cotaLiquidada(){
        // Only situacaoCota 12 counts here, and 12 is not among the codes above, so this and
        // validarGerarDarf are never both true.
        return situacaoCota==12;
    }
}
