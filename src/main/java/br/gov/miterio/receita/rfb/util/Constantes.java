package br.gov.miterio.receita.rfb.util;

/**
 * Constantes comuns aos aplicativos; irpf.util.Constantes estende esta classe.
 */
public class Constantes {

	/** Versão da plataforma (enviada no cabeçalho "versao" e exibida na tela Sobre). */
	public static final String VERSAO = "1.0";

	/** Sistema do dispositivo (enviado no cabeçalho "dispositivo"). */
	public static final String DISPOSITIVO = "Android";
}
