/*
 * Groups ten public string fields on top of ParametroPadrao, from credentials and exercicio to
 * hash, situation and operation values; none are checked, so unset ones stay null.
 */
package br.gov.miterio.receita.irpf.model.parametros;

import br.gov.miterio.receita.rfb.model.ParametroPadrao;

import java.io.Serializable;

public class ExtratoIRPFParam extends ParametroPadrao implements Serializable {
    public String cpf;
    public String senha;
    public String exercicio;
    public String hash;
    public String resultadoDeclaracao;
    public String codigoSituacao;
    public String id;
    public String operacao;
    public String nd;
    public String so;
}
