/*
 * Serializable holder that adds two public string fields, op and v, to the inherited
 * ParametroPadrao state.
 */
package br.gov.miterio.receita.irpf.model.parametros;

import br.gov.miterio.receita.rfb.model.ParametroPadrao;

import java.io.Serializable;

public class AutenticadorMirpfParam extends ParametroPadrao implements Serializable {

    public String op;
    public String v;

}
