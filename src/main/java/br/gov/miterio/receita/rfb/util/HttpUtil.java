/*
 * Asks ConnectivityManager for the active network. No active network counts as offline, and being
 * connected does not mean the server can be reached.
 */
package br.gov.miterio.receita.rfb.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Estado da rede.
 */
public class HttpUtil {

	/** Há uma rede ativa e conectada. */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo rede = cm.getActiveNetworkInfo();
		return rede != null && rede.isConnected();
	}
}
