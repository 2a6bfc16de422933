/*
 * Handles each incoming Google Cloud Messaging intent on the worker thread that IntentService
 * provides, where intents are processed one at a time. The message type from GoogleCloudMessaging
 * picks the path: send errors and deleted-message notices become a text built from the extras with
 * null extras, and ordinary messages pass their extras with the text "OK". Every path goes through
 * NotificacaoAcompanharService, and the intent is always handed to
 * GcmBroadcastReceiver.completeWakefulIntent at the end.
 */
package br.gov.miterio.receita.irpf.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import br.gov.miterio.receita.irpf.service.NotificacaoAcompanharService;
import br.gov.miterio.receita.irpf.ui.IRPFApplication;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

	public static final String TAG = IRPFApplication.class.getSimpleName();

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Empty extras, or a type that matches none of the three branches, produce no notification
		// at all.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				sendNotification(extras, "OK");
			}
		}
		// Runs on every path through the method, including the ones that notify nothing.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String mensagem) {
		// Messages built from send errors or deletions pass no extras, only the text.
		sendNotification(null, mensagem);
	}

	private void sendNotification(final Bundle extras, String mensagem) {
		// A new service instance is created for each notification.
		new NotificacaoAcompanharService().notificar(this, extras, mensagem);
	}
}
