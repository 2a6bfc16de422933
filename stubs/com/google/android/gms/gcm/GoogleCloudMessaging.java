// Substituto escrito para este projeto de com.google.android.gms.gcm.GoogleCloudMessaging (o
// serviço do Google não existe aqui): o registro dá um id gerado uma vez e guardado nas
// preferências da aplicação, o mesmo enquanto a aplicação estiver instalada; o tipo de uma
// mensagem vem do extra "message_type" da intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * O id de registro desta instalação (criado na primeira chamada).
     */
    public synchronized String register(String... senderIds) throws IOException {
        // senderIds are ignored and no server is called: the id is a random UUID. The library gets
        // the id from the GCM service.
        SharedPreferences preferencias = context.getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE);
        String registro = preferencias.getString("registration_id", null);
        if (registro == null) {
            registro = UUID.randomUUID().toString();
            if (!preferencias.edit().putString("registration_id", registro).commit()) {
                throw new IOException("Registro não gravado");
            }
        }
        return registro;
    }

    public String getMessageType(Intent intent) {
        String tipo = intent.getStringExtra("message_type");
        return tipo == null ? MESSAGE_TYPE_MESSAGE : tipo;
    }
}
