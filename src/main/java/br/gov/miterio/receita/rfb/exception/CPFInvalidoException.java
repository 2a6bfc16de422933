/*
 * Unchecked signal of an invalid CPF, with no message or cause.
 */
package br.gov.miterio.receita.rfb.exception;

/**
 * Não checada, só com o construtor padrão.
 */
public class CPFInvalidoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
