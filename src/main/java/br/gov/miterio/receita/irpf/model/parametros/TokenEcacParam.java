/*
 * Serializable holder that adds three public strings, cpf, senha and apelido, to ParametroPadrao,
 * with no checks on them.
 */
package br.gov.miterio.receita.irpf.model.parametros;

import br.gov.miterio.receita.rfb.model.ParametroPadrao;

import java.io.Serializable;

public class TokenEcacParam extends ParametroPadrao implements Serializable {
    public String cpf;
    public String senha;
    public String apelido;
}
