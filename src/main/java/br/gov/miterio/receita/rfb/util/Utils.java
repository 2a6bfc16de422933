/*
 * Shows simple alerts and measures the system bars in pixels, for use as layout offsets.
 */
package br.gov.miterio.receita.rfb.util;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;

/**
 * Utilidades de tela.
 */
public class Utils {

	/**
	 * Mostra um alerta com título, mensagem e um botão que só o fecha.
	 */
	public static void mensagemDeAlerta(String titulo, String textoBotao, Context context, String mensagem) {
		// A null listener means the button only closes the dialog. show adds a window, so context
		// should be an Activity.
		new AlertDialog.Builder(context)
				.setTitle(titulo)
				.setMessage(mensagem)
				.setPositiveButton(textoBotao, null)
				.show();
	}

	/** Altura da barra de ferramentas (actionBarSize do tema), em pixels. */
	public static int getToolbarHeight(Context context) {
		TypedValue valor = new TypedValue();
		// Passing true resolves references, so valor holds the final dimension. If the theme lacks
		// the attribute, the result is 0.
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, valor, true)) {
			// Unpacks the dimension with the display density; for example, 56dp at density 2 gives
			// 112 px.
			return TypedValue.complexToDimensionPixelSize(valor.data, context.getResources().getDisplayMetrics());
		}
		return 0;
	}

	/** Altura da barra de status, em pixels (0 quando o sistema não a informa). */
	public static int getStatusBarHeight(Context context) {
		// Looks the dimension up by name in the framework package; getIdentifier returns 0 when
		// the name is missing.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
