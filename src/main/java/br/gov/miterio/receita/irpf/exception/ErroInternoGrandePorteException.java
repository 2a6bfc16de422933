/*
 * Unchecked exception; only the implicit no-argument constructor, so it carries nothing.
 */
package br.gov.miterio.receita.irpf.exception;

public class ErroInternoGrandePorteException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
}
