/*
 * Text helpers: a blank check, and a pair of methods that turns characters outside ASCII into
 * numeric HTML references and back.
 */
package br.gov.miterio.receita.rfb.util;

import android.text.Html;

/**
 * Utilidades de texto.
 */
public class Strings {

	public static boolean isEmpty(String texto) {
		// Blank text counts as empty, so "   " gives true.
		return texto == null || texto.trim().length() == 0;
	}

	/**
	 * Troca cada caractere fora do ASCII (acentos, cedilha, travessão...) pela referência HTML
	 * numérica (&amp;#231; para ç), para o HTML ir a um WebView carregado como iso-8859-1. A
	 * marcação HTML (&lt;, &gt;, &amp;, aspas) fica como está.
	 */
	public static String converterParaElementosHTMLEspeciais(String texto) {
		StringBuilder html = new StringBuilder();
		for (int i = 0; i < texto.length(); ) {
			// Whole code points are read, so a character outside the BMP becomes one reference
			// instead of two surrogate halves.
			int caractere = texto.codePointAt(i);
			if (caractere > 127) {
				// Example: "é", code point 233, becomes "&#233;".
				html.append("&#").append(caractere).append(';');
			} else {
				html.append((char) caractere);
			}
			i += Character.charCount(caractere);
		}
		return html.toString();
	}

	/**
	 * Volta as referências HTML (nomeadas ou numéricas) aos caracteres, devolvendo o texto sem
	 * marcação. modo são os flags de Html.fromHtml (0 = FROM_HTML_MODE_LEGACY).
	 */
	public static String desconverterElementosHTMLEspeciais(String texto, int modo) {
		// Tags are dropped as well, so "<b>é</b>" gives "é".
		return Html.fromHtml(texto, modo).toString();
	}
}
