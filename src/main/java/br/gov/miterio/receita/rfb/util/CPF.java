/*
 * formatar only adds punctuation to a string of exactly 11 digits. Null, masked or short input is
 * returned unchanged and never causes an exception.
 */
package br.gov.miterio.receita.rfb.util;

/**
 * Formatação de CPF.
 */
public class CPF {

	/**
	 * "12345678909" vira "123.456.789-09"; o que não tem 11 dígitos volta como veio.
	 */
	public static String formatar(String cpf) {
		if (cpf == null || !cpf.matches("\\d{11}")) {
			return cpf;
		}
		return cpf.substring(0, 3) + "." + cpf.substring(3, 6) + "." + cpf.substring(6, 9) + "-" + cpf.substring(9);
	}
}
