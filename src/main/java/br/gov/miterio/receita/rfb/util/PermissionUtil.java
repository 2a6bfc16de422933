/*
 * Checks runtime permissions through ContextCompat. When needed it sends the user to the app's
 * page in system settings. Nothing here requests a permission.
 */
package br.gov.miterio.receita.rfb.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.List;

/**
 * Permissões em tempo de execução.
 */
public class PermissionUtil {

	/** Põe a permissão na lista quando ela ainda não foi concedida. */
	public static void addPermission(Context context, List<String> permissoes, String permissao) {
		if (ContextCompat.checkSelfPermission(context, permissao) != PackageManager.PERMISSION_GRANTED) {
			// Only permissions not yet granted are added, so the list can go straight to a
			// permission request. Duplicates are not checked.
			permissoes.add(permissao);
		}
	}

	/** Todas as permissões foram concedidas. */
	public static boolean hasPermissions(Context context, String... permissoes) {
		for (String permissao : permissoes) {
			if (ContextCompat.checkSelfPermission(context, permissao) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		// With no permissions given the loop never runs, so the result is true.
		return true;
	}

	/** Abre as configurações do aplicativo no sistema, onde o usuário concede as permissões. */
	public static void goToSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null));
		// Pass an Activity context, because Android requires FLAG_ACTIVITY_NEW_TASK from other
		// contexts and this intent does not set it.
		context.startActivity(intent);
	}
}
