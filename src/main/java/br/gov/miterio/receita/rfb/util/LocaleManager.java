/*
 * Forces pt-BR on both the JVM default locale and the given context's resources. Both are changed
 * in place, and the same context is returned.
 */
package br.gov.miterio.receita.rfb.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Idioma do aplicativo: português do Brasil, qualquer que seja o do aparelho.
 */
public class LocaleManager {

	private static final Locale LOCALE = new Locale("pt", "BR");

	/**
	 * Aplica o idioma aos recursos do context e o devolve (para attachBaseContext).
	 */
	public static Context changeLocale(Context context) {
		// This also changes the default for formatting calls made without a locale, such as
		// String.format and DateFormat.
		Locale.setDefault(LOCALE);
		Resources resources = context.getResources();
		Configuration configuracao = new Configuration(resources.getConfiguration());
		configuracao.setLocale(LOCALE);
		// updateConfiguration changes the shared Resources object, so everything that uses that
		// object sees pt-BR.
		resources.updateConfiguration(configuracao, resources.getDisplayMetrics());
		return context;
	}

	public static Locale getLocale(Resources resources) {
		// Reads the deprecated locale field, which shows whatever changeLocale set.
		return resources.getConfiguration().locale;
	}
}
