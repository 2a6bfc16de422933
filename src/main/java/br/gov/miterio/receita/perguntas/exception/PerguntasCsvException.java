/*
 * Unchecked error raised when a questions CSV lacks the required header fields.
 */
package br.gov.miterio.receita.perguntas.exception;

public class PerguntasCsvException extends RuntimeException {

    public PerguntasCsvException(String message) {
        super(message);
    }

    public PerguntasCsvException(String message, Throwable cause) {
        super(message, cause);
    }
}
