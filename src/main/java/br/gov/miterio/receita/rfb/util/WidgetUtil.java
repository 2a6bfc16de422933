/*
 * Recurses through every descendant, so nested groups are disabled too. Views added later are not
 * affected.
 */
package br.gov.miterio.receita.rfb.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Utilidades de views.
 */
public class WidgetUtil {

	/** Desabilita a view e, se for um grupo, todas as views dentro dela. */
	public static void disabledViews(View view) {
		view.setEnabled(false);
		if (view instanceof ViewGroup) {
			ViewGroup grupo = (ViewGroup) view;
			for (int i = 0; i < grupo.getChildCount(); i++) {
				disabledViews(grupo.getChildAt(i));
			}
		}
	}
}
