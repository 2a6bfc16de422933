package br.gov.miterio.receita.rfb.model;

/**
 * Base dos parâmetros enviados aos serviços: os campos públicos da subclasse formam o corpo JSON.
 */
public class ParametroPadrao {
}
