/*
 * Result type that adds a single token string to the fields inherited from RetornoPadrao.
 */
package br.gov.miterio.receita.irpf.model.resultado;

import br.gov.miterio.receita.rfb.model.RetornoPadrao;

public class TokenEcacResult extends RetornoPadrao {
    public String token;
}
