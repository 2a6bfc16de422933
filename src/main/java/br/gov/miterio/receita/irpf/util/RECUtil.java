/*
 * Checks and builds tax-return receipt (REC) files. A receipt is read into one string of lines and
 * rejected in three cases: the file is larger than Constantes.TAMANHO_MAXIMO_ARQUIVO_REC,
 * characters 19–22 of its name are not a listed exercise year, or the chained CRC32 codes at the
 * end of its lines do not match. A file that passes is turned into a REC by fixed-position
 * substrings. The reverse path decodes a REC's or a PDF's Base64 content into the app's external
 * cache dir under a name built from the same fields.
 */
package br.gov.miterio.receita.irpf.util;

import android.util.Base64;

import br.gov.miterio.receita.irpf.model.DEC;
import br.gov.miterio.receita.irpf.model.REC;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.rfb.util.Validador;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import serpro.hash.Crc32;
import serpro.util.PLong;

public class RECUtil {

	public static final String separadorLinha = System.getProperty("line.separator");

	/**
	 * Returns null when any check fails. On success the REC fields are cut from the file name, not
	 * from the content, so the name must carry cpf, type, year and the ORIGI/RETIF marker where
	 * getREC reads them.
	 */
	public static REC validarREC(File arquivo) throws Exception {
		String conteudoRecibo = RECUtil.arquivoRECToString(arquivo);
		String[] linhas = conteudoRecibo.split(separadorLinha);
		if (!validarTamanho(arquivo) || !validarConteudoRecibo(linhas, arquivo.getName())) {
			return null;
		}
		return getREC(arquivo.getName());
	}

	/**
	 * retorno selects the result. For a DEC-compatible class the REC is cut from the first content
	 * line; for Boolean the answer is TRUE or FALSE; any other class gets
	 * IllegalArgumentException. A failed check gives null in the DEC case.
	 */
	public static <T> T validarREC(final File arquivo, final Class<T> retorno) throws Exception {
		if(!retorno.isAssignableFrom(DEC.class) && !retorno.isAssignableFrom(Boolean.class)){
			throw new IllegalArgumentException("O parâmetro 'retorno' precisa ser do tipo REC ou Boolean");
		}
		
		String conteudoRecibo = validarConteudo(arquivo);
		if (conteudoRecibo!=null) {
			if(retorno.isAssignableFrom(DEC.class)){
				String[] linhas = conteudoRecibo.split(separadorLinha);
				return (T) getREC(linhas[0]);
			}else if(retorno.isAssignableFrom(Boolean.class)){
				return (T) Boolean.TRUE;
			}
		}
		if(retorno.isAssignableFrom(Boolean.class)){
			return (T) Boolean.FALSE;
		}
		
		return null;
	}

	/**
	 * Returns the full content with lines rejoined by the platform separator, or null when the
	 * size, year or CRC check fails.
	 */
	protected static String validarConteudo(final File arquivo) throws Exception {
		String conteudoRecibo = RECUtil.arquivoRECToString(arquivo);
		String[] linhas = conteudoRecibo.split(separadorLinha);
		if (!validarTamanho(arquivo) || !validarConteudoRecibo(linhas, arquivo.getName())) {
			return null;
		}
		return conteudoRecibo;
	}
	
	private static boolean validarTamanho(final File arquivo) {
		if (arquivo.length() > Constantes.TAMANHO_MAXIMO_ARQUIVO_REC) {
			return false;
		}
		return true;
	}

	public static void excluirRec(final String caminhoREC) throws Exception {
		new File(caminhoREC).delete();
	}
	
	private static boolean validarConteudoRecibo(final String[] dadosRegistro, String nomeArquivo) {
		return validarExercicio(nomeArquivo) && validarHashRecibo(dadosRegistro);
	}

	private static boolean validarExercicio(String nomeArquivo) {
		for (String exercicio : Arrays.asList(Constantes.EXERCICIOS)) {
			// Names from gerarRECParaCompartilhamento put an 11-digit cpf at 0–10, "-IRPF-", the
			// type at 17, "-" and the four-digit year at 19–22. A name shorter than 23 characters
			// throws StringIndexOutOfBoundsException.
			if(exercicio.equalsIgnoreCase(nomeArquivo.substring(19, 23))){
				return true;
			}
		}
		
		return false;
	}
	
	private static boolean validarHashRecibo(final String[] dadosRegistro) {
		boolean hashRecibo = true;
		PLong crcInicial = new PLong();
		Crc32 crc32 = new Crc32();
		long ultimoCRC = 0;

		// The last line is never checked, and a file with one line has no CRC to check and passes.
		// Each checked line ends with a 10-character CRC field; a line shorter than 10 characters
		// throws.
		for (int i = 0; i < dadosRegistro.length - 1; i++) {
			String registro = dadosRegistro[i];

			String crcRecibo = registro.substring(registro.length() - 10);
			StringBuffer linha = new StringBuffer("");
			linha.append(registro.substring(0, registro.length() - 10));
			
			// Chains the codes: each line's CRC starts from the previous line's result, so one
			// changed line breaks every later comparison. The first line starts from a fresh
			// PLong.
			if (ultimoCRC != 0) {
				crcInicial.setValue(ultimoCRC);
			}
			ultimoCRC = crc32.CalcCrc32(linha.toString(), linha.toString().length(), crcInicial);
			String strCrc32 = crc32.getStrCrc32();

			// Both sides are trimmed, so padding inside the 10-character field does not matter.
			// The first mismatch stops the loop and returns false.
			hashRecibo = crcRecibo.trim().equals(strCrc32.trim());
			if (!hashRecibo) {
				break;
			}
		}

		return hashRecibo;
	}

	private static REC getREC(final String linha) {
		REC rec = new REC();
		rec.cpf = linha.substring(0, 11);
		rec.exercicio = linha.substring(19, 23);
		rec.tipoDeclaracao = linha.substring(17, 18);
		// In a generated name, year 19–22, "-", previous year 24–27, "-", then ORIGI or RETIF at
		// 29–33. Anything but ORIGI counts as a rectifying return (1).
		rec.indicadorRetificadora = linha.substring(29, 34).equals("ORIGI") ? 0 : 1;

		return rec;
	}

	private static String arquivoRECToString(final File recibo)
			throws Exception {
		StringBuffer lista = new StringBuffer();
		DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(recibo)));
		String linha = "";
		// readLine strips line terminators; the separator is put back so callers can split. split
		// then drops the trailing empty string.
		while ((linha = is.readLine()) != null) {
			lista.append(linha + separadorLinha);
		}
		is.close();

		return lista.toString();
	}

	public static File gerarRECParaCompartilhamento(final REC rec, final int numRetificadora) throws Exception {
		// For exercicio "2014" and numRetificadora 0 the name ends "-2014-2013-ORIGI.REC"; any
		// other number gives RETIF. A non-numeric year makes parseInt throw before any file is
		// created.
		String nomeArquivo = rec.cpf + "-" + "IRPF" + "-" + rec.tipoDeclaracao + "-" + rec.exercicio + "-"
				+ (Integer.parseInt(rec.exercicio) - 1) + "-" + (numRetificadora == 0 ? "ORIGI" : "RETIF") + ".REC";
		File arquivo = new File(IRPFApplication.getContext().getExternalCacheDir() + File.separator + nomeArquivo);
		FileOutputStream fos = new FileOutputStream(arquivo);
		try {
			// finally closes the stream even when decoding or writing throws, leaving a partial
			// file in the cache dir.
			fos.write(Base64.decode(rec.base64, Base64.DEFAULT));
		} finally {
			fos.close();
		}
		return arquivo;
	}
	
	public static File gerarPDFParaImpressao(final DEC dec, final String base64PDF) throws Exception {
		// Same layout as the REC name, with the marker from dec.indicadorRetificadora and the
		// suffix "-imagem-recibo.pdf".
		String nomeArquivo = dec.cpf + "-" + "IRPF" + "-" + dec.tipoDeclaracao + "-"
				+ dec.exercicio + "-" + (Integer.parseInt(dec.exercicio) - 1) + "-"
				+ (dec.indicadorRetificadora == 0 ? "ORIGI" : "RETIF") + "-imagem-recibo.pdf";
		File arquivo = new File(IRPFApplication.getContext().getExternalCacheDir() + File.separator + nomeArquivo);
		FileOutputStream fos = new FileOutputStream(arquivo);
		try {
			fos.write(Base64.decode(base64PDF, Base64.DEFAULT));
		} finally {
			fos.close();
		}
		return arquivo;
	}
	
	private static String obtemDVNumRecibo(final String numReciReceita) {
		final int MULT = 2;
		int modulo = Validador.calcularModulo11(numReciReceita, null, MULT);
		String digito = modulo + "";
		
		// The second digit is computed over the number with the first digit appended, so it
		// depends on both.
		modulo = Validador.calcularModulo11(numReciReceita + modulo, null, MULT);
		digito += modulo;
		
		return digito;
	}
	
	/**
	 * Needs at least 10 characters; "1234567890" becomes "12.34.56.78.90 - " followed by the two
	 * check digits.
	 */
	public static String formatarNumRecibo(final String numeroRecibo) {
		return numeroRecibo.substring(0, 2) + "."
					+ numeroRecibo.substring(2, 4) + "."
					+ numeroRecibo.substring(4, 6) + "."
					+ numeroRecibo.substring(6, 8) + "."
					+ numeroRecibo.substring(8, 10) + " - "
					+ obtemDVNumRecibo(numeroRecibo);
	}
	
}
