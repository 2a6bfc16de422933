/*
 * Unchecked exception offering message, cause, both or neither; the empty constructor implicitly
 * calls super() and the rest delegate.
 */
package br.gov.miterio.receita.irpf.exception;

public class SenhaInvalidaException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public SenhaInvalidaException() {}
	
	public SenhaInvalidaException(String msg,Throwable cause) {
		super(msg,cause);
	}
	public SenhaInvalidaException(String msg){
		super(msg);
	}
	public SenhaInvalidaException(Throwable cause) {
		super(cause);
	}

}
