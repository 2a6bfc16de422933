/*
 * Keeps the given long array by reference, without copying it. Its text form is always the
 * constant marker, whatever the array holds.
 */
package br.gov.miterio.receita.rfb.util;

/**
 * Guarda um texto ofuscado como longs. Esta versão não decodifica nada: toString devolve só um
 * marcador fixo, nunca o texto dos longs.
 */
public class ObfuscatedString {

	private static final String MARCADOR = "[ObfuscatedString]";

	private final long[] obfuscated;

	public ObfuscatedString(long[] obfuscated) {
		this.obfuscated = obfuscated;
	}

	@Override
	public String toString() {
		return MARCADOR;
	}
}
