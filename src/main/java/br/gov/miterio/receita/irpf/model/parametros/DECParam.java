/*
 * Groups nine public string fields for one request on top of the inherited ParametroPadrao state;
 * nothing checks or converts them, so a field left unset stays null.
 */
package br.gov.miterio.receita.irpf.model.parametros;

import br.gov.miterio.receita.rfb.model.ParametroPadrao;

import java.io.Serializable;

public class DECParam extends ParametroPadrao implements Serializable {
    public String cpf;
    public String senha;
    public String texto;
    public String dec;
    public String rec;
    public String exercicio;
    public String numeroRecibo;
    public String palavraChave;
    public String mergeRascunho;
}
