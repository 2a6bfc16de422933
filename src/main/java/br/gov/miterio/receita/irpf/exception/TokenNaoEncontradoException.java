/*
 * Unchecked exception declaring no constructors; instances carry no message or cause.
 */
package br.gov.miterio.receita.irpf.exception;

public class TokenNaoEncontradoException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

}
