/*
 * Unchecked exception with only the implicit constructor; no message, no cause.
 */
package br.gov.miterio.receita.irpf.exception;

public class PalavraChaveNaoInformadaException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
}
