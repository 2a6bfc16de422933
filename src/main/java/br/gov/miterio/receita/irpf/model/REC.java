/*
 * Holds a delivery receipt as an active-record row with the file's Base64 content and path. It is
 * found and deduplicated by the same four fields as its declaration, through the queries in DEC.
 */
package br.gov.miterio.receita.irpf.model;

import com.alienlabz.activerecord.Model;

/**
 * <p>Recibo de entrega (arquivo .REC) de uma declaração.</p>
 *
 * <p>Liga-se à sua declaração (DEC) pelo CPF, exercício, tipo e indicador de retificadora, os
 * mesmos dados que o nome do arquivo traz.</p>
 */
public class REC extends Model {

    public String cpf;

    public String exercicio;

    public String tipoDeclaracao;

    /**
     * 0 para original, 1 para retificadora.
     */
    public int indicadorRetificadora;

    /**
     * Conteúdo do arquivo em Base64.
     */
    public String base64;

    public String filePath;

}
