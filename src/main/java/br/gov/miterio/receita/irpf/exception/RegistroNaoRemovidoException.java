/*
 * Unchecked exception with just the implicit constructor, carrying no message or cause.
 */
package br.gov.miterio.receita.irpf.exception;

public class RegistroNaoRemovidoException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

}
