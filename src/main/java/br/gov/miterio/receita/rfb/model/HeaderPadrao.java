/*
 * Holds the header values that URLConnectionUtil.doPost sends. The fields are public and mutable,
 * and any field left null is not sent with the request.
 */
package br.gov.miterio.receita.rfb.model;

/**
 * Cabeçalhos de uma requisição: cada campo não nulo vai como um cabeçalho HTTP de mesmo nome.
 */
public class HeaderPadrao {

	public String aplicativo;

	public String versao;

	public String dispositivo;

	public String versaoAplicativo;

	/** Dados que a requisição assina (os valores dos parâmetros concatenados). */
	public String dados;

	/**
	 * Only dispositivo is set, so the other four headers stay null and are not sent.
	 */
	public HeaderPadrao(String dispositivo) {
		this.dispositivo = dispositivo;
	}

	public HeaderPadrao(String aplicativo, String versao, String dispositivo, String versaoAplicativo) {
		// dados stays null, so the request sends no "dados" header.
		this(aplicativo, versao, dispositivo, versaoAplicativo, null);
	}

	public HeaderPadrao(String aplicativo, String versao, String dispositivo, String versaoAplicativo, String dados) {
		this.aplicativo = aplicativo;
		this.versao = versao;
		this.dispositivo = dispositivo;
		this.versaoAplicativo = versaoAplicativo;
		this.dados = dados;
	}
}
