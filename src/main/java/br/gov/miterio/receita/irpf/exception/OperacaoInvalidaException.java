/*
 * Unchecked exception declaring no constructors; instances have no message or cause.
 */
package br.gov.miterio.receita.irpf.exception;

public class OperacaoInvalidaException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

}
