/*
 * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
 * threads.
 */
package br.gov.miterio.receita.rfb.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Datas.
 */
public class DataUtil {

	/** Data no formato dd/MM/yyyy, ex.: 05/03/2018. */
	public static String formatDate(Date data) {
		return new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR")).format(data);
	}
}
