/*
 * Gson can fill it through doPost because the public field names match the JSON keys. Every field
 * is a String, so codes, times and dates arrive as text.
 */
package br.gov.miterio.receita.rfb.model;

import java.io.Serializable;

/**
 * Campos comuns à resposta JSON de todos os serviços.
 */
public class RetornoPadrao implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Ver CodigoRetorno. */
	public String codigoRetorno;

	public String mensagemRetorno;

	/** Detalhe do erro do lado do servidor. */
	public String exception;

	/** Conteúdo em Base64 (declaração, PDF). */
	public String conteudo;

	public String hash;

	public String timeout;

	public String dataConsulta;

	public String horaConsulta;
}
