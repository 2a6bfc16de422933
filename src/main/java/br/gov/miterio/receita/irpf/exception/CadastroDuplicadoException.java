/*
 * Unchecked exception with only the implicit constructor, so no message or cause.
 */
package br.gov.miterio.receita.irpf.exception;

public class CadastroDuplicadoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
