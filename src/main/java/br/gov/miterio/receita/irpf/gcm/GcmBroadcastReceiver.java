/*
 * Redirects each incoming broadcast to GcmIntentService by setting an explicit component in the
 * app's own package. startWakefulService keeps a wake lock held until that service releases it.
 */
package br.gov.miterio.receita.irpf.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Recebe a mensagem da nuvem e a repassa, com o aparelho acordado, ao GcmIntentService, que
 * libera o aparelho com completeWakefulIntent ao terminar.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // O mesmo intent, com seus extras, é dirigido ao serviço.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
    }
}
