/*
 * Ties each return code text to a constant. getValue gives the exact text, of two or four digits,
 * to compare with RetornoPadrao.codigoRetorno.
 */
package br.gov.miterio.receita.rfb.model;

/**
 * Códigos de retorno dos serviços (campo codigoRetorno de RetornoPadrao).
 */
public enum CodigoRetorno {

	OK("00"),
	ERRO_01("01"),
	ERRO_02("02"),
	ERRO_03("03"),
	ERRO_15("15"),
	ERRO_98("98"),
	ERRO_99("99"),
	ERRO_0901("0901"),
	ERRO_0908("0908");

	private final String value;

	CodigoRetorno(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
