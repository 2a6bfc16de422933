/*
 * Any view's window token from the target window works. Flags 0 hide the keyboard even when the
 * user opened it on purpose.
 */
package br.gov.miterio.receita.rfb.util;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

/**
 * Teclado virtual.
 */
public class KeyboardUtils {

	/** Esconde o teclado aberto para a janela do token informado. */
	public static void esconderTeclado(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}
}
