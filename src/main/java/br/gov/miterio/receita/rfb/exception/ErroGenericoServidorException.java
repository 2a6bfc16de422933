/*
 * Unchecked error whose only constructor requires the message text and passes it straight to
 * RuntimeException.
 */
package br.gov.miterio.receita.rfb.exception;

/**
 * Não checada; a mensagem é o texto do servidor, mostrado ao usuário.
 */
public class ErroGenericoServidorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ErroGenericoServidorException(String msg) {
		super(msg);
	}

}
