/*
 * Posts status-bar notifications that open the main activity when tapped. notificar takes an
 * optional bundle, lets its "mensagem" value replace the given text, saves the
 * followed-declaration state and refreshes the badge count, and then calls emitir once per pending
 * notification, or once if none are counted. emitir builds each notification and posts it through
 * mNotificationManager, which only notificar sets, so emitir must not be called on a fresh
 * instance before notificar. The builder field is rebuilt on every emitir call and keeps only the
 * last notification built.
 */
package br.gov.miterio.receita.irpf.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import br.gov.miterio.receita.irpf.R;
import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;
import br.gov.miterio.receita.irpf.ui.activity.IrpfCordovaActivity;
import br.gov.miterio.receita.irpf.util.Constantes;

/**
 * currentActivity is read once, when the instance is created, so by the time notificar runs it may
 * no longer be the visible activity. It is null when no screen has been opened; the badge count is
 * then stored through the application's context.
 */
public class NotificacaoAcompanharService {

    private static final String CHANNEL_ID = "default";
    private static final String CHANNEL_NAME = "Geral";
    /**
     * Component that every tap on a notification opens, through the intent built in notificar.
     */
    public static final Class<?> mainActivity = IrpfCordovaActivity.class;
    public NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    protected Activity currentActivity = IRPFApplication.getActivity();

    public void notificar(Context context, Bundle bundle, String mensagem) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, mainActivity));
        // NEW_TASK lets the activity start from a context that is not an activity, such as a
        // background job; CLEAR_TASK removes the existing task so the main activity starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int totalNotificacoes = 0;
        if (bundle != null) {
            intent.putExtras(bundle);
            // A bundle without the key counts as 0, which later posts a single notification and
            // resets the badge through the one-argument overload.
            totalNotificacoes = bundle.containsKey("totalNotificacoes") ? bundle.getInt("totalNotificacoes") : 0;
            try {
                mensagem = bundle.getString("mensagem", mensagem);
                // The stored declaration state is updated before the badge is recounted, so the
                // count can reflect the new unread state.
                IRPFApplication.updateAcompanhado(bundle);
                if (totalNotificacoes > 0) {
                    SituacaoDeclaracao.recarregarContadorBadge(currentActivity, totalNotificacoes);
                } else {
                    SituacaoDeclaracao.recarregarContadorBadge(currentActivity);
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), e.getMessage());
                // After logging, the exception is thrown again, so the caller sees the failure and
                // no notification is posted for this call.
                throw e;
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
        // its extras, so every notification still shown opens with the most recent bundle.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (totalNotificacoes > 0) {
            // For example, totalNotificacoes 3 posts three identical notifications; 0 or a
            // negative count falls through to the else branch and posts one.
            for (int itotal = 0; itotal < totalNotificacoes; itotal++) {
                this.emitir(context, contentIntent, mensagem);
            }
        } else {
            this.emitir(context, contentIntent, mensagem);
        }
    }

    public void emitir(Context context, PendingIntent contentIntent, String mensagem) {
        builder = new NotificationCompat.Builder(context)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mensagem))
                .setContentTitle("IRPF")
                .setContentText(mensagem)
                .setTicker(mensagem)
                .setGroup("IRPF")
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        // From Lollipop on, the small status icon is ic_stat_name, shown with the launcher art as
        // large icon and the accent color; older versions use the launcher icon as the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            builder.setColor(ContextCompat.getColor(context, R.color.ColorAccent));
            builder.setSmallIcon(R.drawable.ic_stat_name);
        } else
            builder.setSmallIcon(R.drawable.ic_launcher);

        // From Android O on, notifications need a channel; creating one again with the same id on
        // every call is allowed by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(true);
            channel.canShowBadge();
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            mNotificationManager.createNotificationChannel(channel);
        }
        // Each post gets a random tag, so notifications sharing NOTIFICATION_ID are shown side by
        // side instead of replacing one another.
        mNotificationManager.notify("IRPF" + Math.random(), Constantes.NOTIFICATION_ID, builder.build());
    }
}
