/*
 * Unchecked exception with constructors for no detail, a message, a cause, or both; each one only
 * passes its arguments to super.
 */
package br.gov.miterio.receita.irpf.exception;

public class TokenExcluidoException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public TokenExcluidoException() { }

	public TokenExcluidoException(String mensagem) {
		super(mensagem);
	}
	
	public TokenExcluidoException(String mensagem, Throwable cause) {
		super(mensagem, cause);
	}

	public TokenExcluidoException(Throwable cause) {
		super(cause);
	}


}
