/*
 * Each show or hide commits its own transaction. commit is asynchronous, so the change is not
 * applied yet when the method returns. An unknown id does nothing.
 */
package br.gov.miterio.receita.rfb.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Mostra ou esconde fragments já presentes no layout.
 */
public class FragmentUtil {

	private final FragmentManager fragmentManager;

	public FragmentUtil(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	/** Mostra (visivel true) ou esconde o fragment de id informado, se ele existir. */
	public void show(int id, boolean visivel) {
		Fragment fragment = fragmentManager.findFragmentById(id);
		if (fragment != null) {
			if (visivel) {
				fragmentManager.beginTransaction().show(fragment).commit();
			} else {
				fragmentManager.beginTransaction().hide(fragment).commit();
			}
		}
	}
}
