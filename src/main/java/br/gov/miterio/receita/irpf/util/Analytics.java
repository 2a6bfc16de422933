/*
 * Reports a screen view under the given name to both of the application's trackers, the app one
 * and the ecommerce one.
 */
package br.gov.miterio.receita.irpf.util;

import br.gov.miterio.receita.irpf.ui.IRPFApplication;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {

	public static void startGoogleAnalytics(final String screenName) {

		IRPFApplication application = IRPFApplication.getApplication();

		Tracker tracker = application.getTracker(IRPFApplication.TrackerName.APP_TRACKER);
		setScreenHint(tracker, screenName);

		tracker = application.getTracker(IRPFApplication.TrackerName.ECOMMERCE_TRACKER);
		setScreenHint(tracker, screenName);
	}

	public static void setScreenHint(Tracker tracker, final String screenName) {
		// Setting the screen name before building the hit makes the view hit carry that name.
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
