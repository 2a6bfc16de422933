/*
 * Unchecked exception mirroring each RuntimeException constructor, so callers can attach a
 * message, a cause, both or neither; each constructor only delegates to super.
 */
package br.gov.miterio.receita.irpf.exception;

public class RascunhoEncontradoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RascunhoEncontradoException() {
		super();
	}

	public RascunhoEncontradoException(String mensagem) {
		super(mensagem);
	}

	public RascunhoEncontradoException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public RascunhoEncontradoException(Throwable causa) {
		super(causa);
	}
	
}
