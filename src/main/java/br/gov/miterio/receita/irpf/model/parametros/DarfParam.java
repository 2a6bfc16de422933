/*
 * Serializable holder of six public string fields, credentials plus payment identifiers, added to
 * ParametroPadrao; callers set and read them directly with no checks.
 */
package br.gov.miterio.receita.irpf.model.parametros;

import br.gov.miterio.receita.rfb.model.ParametroPadrao;

import java.io.Serializable;

public class DarfParam extends ParametroPadrao implements Serializable {
    public String cpf;
    public String senha;
    public String dataPagamentoDarf;
    public String numeroComponente;
    public String numeroDebito;
    public String id;
}
