/*
 * Holds one row of TabelaToken as plain String fields with trivial getters and setters: four words
 * that feed the key hash and six descriptive values set alongside them.
 */
package br.gov.miterio.receita.irpf.util.seguranca;

public class Token {

	/**
	 * recuperaChave concatenates palavra1 to palavra4 in this order, so swapping two of them
	 * changes the resulting hash.
	 */
	private String palavra1;
	private String palavra2;
	private String palavra3;
	private String palavra4;

	/**
	 * These six values are filled by TabelaToken.incluiToken but not read by the key computation.
	 */
	private String versaoAPP;
	private String ano;
	private String mes;
	private String dia;
	private String hora;
	private String grupoMinutos;

	public void setPalavra1(String p1) {
		palavra1 = p1;
	}

	public String getPalavra1() {
		return palavra1;
	}

	public void setPalavra2(String p2) {
		palavra2 = p2;
	}

	public String getPalavra2() {
		return palavra2;
	}

	public void setPalavra3(String p3) {
		palavra3 = p3;
	}

	public String getPalavra3() {
		return palavra3;
	}

	public void setPalavra4(String p4) {
		palavra4 = p4;
	}

	public String getPalavra4() {
		return palavra4;
	}

	public void setVersaoAPP(String versaoAPP) {
		this.versaoAPP = versaoAPP;
	}

	public String getVersaoAPP() {
		return versaoAPP;
	}

	public void setAno(String ano) {
		this.ano = ano;
	}

	public String getAno() {
		return ano;
	}

	public void setMes(String mes) {
		this.mes = mes;
	}

	public String getMes() {
		return mes;
	}

	public void setDia(String dia) {
		this.dia = dia;
	}

	public String getDia() {
		return dia;
	}

	public void setHora(String hora) {
		this.hora = hora;
	}

	public String getHora() {
		return hora;
	}

	public void setGrupoMinutos(String grupoMinutos) {
		this.grupoMinutos = grupoMinutos;
	}

	public String getGrupoMinutos() {
		return grupoMinutos;
	}

}
