/*
 * Check-digit validation of CPFs, based on a general modulo 11 calculation.
 */
package br.gov.miterio.receita.rfb.util;

/**
 * Validações por dígito verificador (módulo 11).
 */
public class Validador {

	/**
	 * CPF válido: 11 dígitos, sem pontuação, cujos dois últimos são os dígitos verificadores dos
	 * anteriores.
	 */
	public static boolean isCPFValido(String cpf) {
		if (cpf == null || !cpf.matches("\\d{11}")) {
			return false;
		}
		// The first check digit covers digits 1 to 9 with weights 10 down to 2. The second covers
		// digits 1 to 10, the first check digit included, with weights 11 down to 2.
		int primeiro = calcularModulo11(cpf.substring(0, 9), null, 2);
		int segundo = calcularModulo11(cpf.substring(0, 10), null, 2);
		// Example: for 52998224725 the sums are 295 and 347, their remainders are 9 and 6, and the
		// check digits are 2 and 5, which match the last two digits.
		return cpf.charAt(9) - '0' == primeiro && cpf.charAt(10) - '0' == segundo;
	}

	/**
	 * Dígito verificador módulo 11 dos dígitos de numero: da direita para a esquerda cada dígito
	 * é multiplicado por um peso que começa em pesoInicial e cresce de 1 em 1 (voltando a
	 * pesoInicial depois de pesoMaximo, quando informado). Resto da soma por 11 menor que 2 dá 0;
	 * senão o dígito é 11 menos o resto.
	 */
	public static int calcularModulo11(String numero, Integer pesoMaximo, int pesoInicial) {
		int soma = 0;
		int peso = pesoInicial;
		for (int i = numero.length() - 1; i >= 0; i--) {
			soma += (numero.charAt(i) - '0') * peso;
			peso++;
			// With pesoMaximo 9 the weights run 2 to 9 and then start again at 2; with null they
			// grow without limit.
			if (pesoMaximo != null && peso > pesoMaximo) {
				peso = pesoInicial;
			}
		}
		int resto = soma % 11;
		// Remainders 0 and 1 both give 0, so the result is always a single digit from 0 to 9.
		return resto < 2 ? 0 : 11 - resto;
	}
}
