/*
 * Holds a list of 30 Token entries, built on the first get and shared statically, one entry per
 * day of month from 1 to 30. get(dia) returns that day's entry, and
 * AutenticadorToken.recuperaChave hashes its four words. Each entry also stores version, year,
 * month, day, hour and minute-group strings that the key computation does not read.
 */
package br.gov.miterio.receita.irpf.util.seguranca;

import java.util.ArrayList;

public class TabelaToken {

	/**
	 * Null until the first get; afterwards the same list is reused and never rebuilt.
	 */
	private static ArrayList<Token> tabelaToken = null;

	private TabelaToken() {
	}

	/**
	 * Call order is the lookup order: get returns the n-th entry for day n by position, not by the
	 * dia argument. Reordering or inserting entries changes the key computed for every later day.
	 */
	private static void populaTabela(ArrayList<Token> tabelaToken) {


		incluiToken(tabelaToken, "acre", "barro", "abacate", "hospedar",
				"1.0.0", "2013", "4", "1", "0-23", "1-288");
		incluiToken(tabelaToken, "alagoas", "forro", "abacaxi", "hospedaria",
				"1.0.0", "2013", "4", "2", "0-23", "1-288");
		incluiToken(tabelaToken, "amapa", "churros", "acai", "honra", "1.0.0",
				"2013", "4", "3", "0-23", "1-288");
		incluiToken(tabelaToken, "amazonas", "guitarra", "acerola", "hospede",
				"1.0.0", "2013", "4", "4", "0-23", "1-288");
		incluiToken(tabelaToken, "bahia", "borra", "ameixa", "hospedeira",
				"1.0.0", "2013", "4", "5", "0-23", "1-288");
		incluiToken(tabelaToken, "carajas", "burro", "caju", "hospicio",
				"1.0.0", "2013", "4", "6", "0-23", "1-288");
		incluiToken(tabelaToken, "ceara", "pirralho", "grapefruit", "hospital",
				"1.0.0", "2013", "4", "7", "0-23", "1-288");
		incluiToken(tabelaToken, "distrito federal", "sarro", "groselha",
				"hospitaleiro", "1.0.0", "2013", "4", "8", "0-23", "1-288");
		incluiToken(tabelaToken, "espirito santo", "ferrolho", "guarana",
				"hospitalidade", "1.0.0", "2013", "4", "9", "0-23", "1-288");
		incluiToken(tabelaToken, "goias", "zorra", "inga", "hospitalizar",
				"1.0.0", "2013", "4", "10", "0-23", "1-288");
		incluiToken(tabelaToken, "guanabara", "arrancar", "jabuticaba",
				"hostia", "1.0.0", "2013", "4", "11", "0-23", "1-288");
		incluiToken(tabelaToken, "maranhao", "arraigado", "jaca", "hostil",
				"1.0.0", "2013", "4", "12", "0-23", "1-288");
		incluiToken(tabelaToken, "mato grosso", "forro", "jurubeba",
				"hostilidade", "1.0.0", "2013", "4", "13", "0-23", "1-288");
		incluiToken(tabelaToken, "mato grosso do sul", "terremoto", "limao",
				"hostilizar", "1.0.0", "2013", "4", "14", "0-23", "1-288");
		incluiToken(tabelaToken, "minas gerais", "terreno", "maca",
				"humanidade", "1.0.0", "2013", "4", "15", "0-23", "1-288");
		incluiToken(tabelaToken, "para", "birra", "macadamia", "humanismo",
				"1.0.0", "2013", "4", "16", "0-23", "1-288");
		incluiToken(tabelaToken, "paraiba", "horrivel", "manga", "humanista",
				"1.0.0", "2013", "4", "17", "0-23", "1-288");
		incluiToken(tabelaToken, "parana", "serralheiro", "maracuja",
				"humanitario", "1.0.0", "2013", "4", "18", "0-23", "1-288");
		incluiToken(tabelaToken, "pernambuco", "terrivel", "melao", "humano",
				"1.0.0", "2013", "4", "19", "0-23", "1-288");
		incluiToken(tabelaToken, "piaui", "marrom", "nectarina", "humidade",
				"1.0.0", "2013", "4", "20", "0-23", "1-288");
		incluiToken(tabelaToken, "rio de janeiro", "morrer", "nespera",
				"humido", "1.0.0", "2013", "4", "21", "0-23", "1-288");
		incluiToken(tabelaToken, "rio grande do norte", "guerreiro", "pequi",
				"humildade", "1.0.0", "2013", "4", "22", "0-23", "1-288");
		incluiToken(tabelaToken, "rio grande do sul", "garra", "pessego",
				"humilde", "1.0.0", "2013", "4", "23", "0-23", "1-288");
		incluiToken(tabelaToken, "rondonia", "marrocos", "pinha",
				"humilhacao", "1.0.0", "2013", "4", "24", "0-23", "1-288");
		incluiToken(tabelaToken, "roraima", "amarrar", "pitanga", "humilhante",
				"1.0.0", "2013", "4", "25", "0-23", "1-288");
		incluiToken(tabelaToken, "santa catarina", "arranhar", "roma",
				"humilhar", "1.0.0", "2013", "4", "26", "0-23", "1-288");
		incluiToken(tabelaToken, "sao paulo", "carretel", "tucuma", "humor",
				"1.0.0", "2013", "4", "27", "0-23", "1-288");
		incluiToken(tabelaToken, "sergipe", "varrer", "umari", "humorismo",
				"1.0.0", "2013", "4", "28", "0-23", "1-288");
		incluiToken(tabelaToken, "tapajos", "borrar", "umbu", "humorista",
				"1.0.0", "2013", "4", "29", "0-23", "1-288");
		incluiToken(tabelaToken, "tocantins", "derramar", "xixa",
				"humoristico", "1.0.0", "2013", "4", "30", "0-23", "1-288");
	}

	/**
	 * Copies all ten strings into a new Token and appends it, so the position in the list comes
	 * only from the order of calls.
	 */
	private static void incluiToken(ArrayList<Token> tabelaToken, String p1,
			String p2, String p3, String p4, String versaoAPP, String ano,
			String mes, String dia, String hora, String grupoMinutos) {
		final Token token = new Token();

		token.setPalavra1(p1);
		token.setPalavra2(p2);
		token.setPalavra3(p3);
		token.setPalavra4(p4);

		token.setVersaoAPP(versaoAPP);
		token.setAno(ano);
		token.setMes(mes);
		token.setDia(dia);
		token.setHora(hora);
		token.setGrupoMinutos(grupoMinutos);

		tabelaToken.add(token);
	}

	public static Token get(final int dia) {
		if (tabelaToken == null) {
			tabelaToken = new ArrayList<Token>();
			populaTabela(tabelaToken);
		}

		// Days above the table size fall back to entry 1, so day 31 uses day 1's words. A day of 0
		// or below makes get(d - 1) throw IndexOutOfBoundsException, which recuperaChave catches
		// and turns into null.
		final int d = dia > tabelaToken.size() ? 1 : dia;

		return tabelaToken.get(d - 1);
	}

}
