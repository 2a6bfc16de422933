/*
 * Obtains a cloud messaging registration id and keeps it in private preferences. The overloads
 * differ in threading: the background ones run on an AsyncTask and skip registering when an id is
 * already stored, while the direct path calls the blocking register on the caller's thread.
 */
package br.gov.miterio.receita.irpf.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registro do aparelho no serviço de mensagens da nuvem. O id de registro obtido é guardado nas
 * preferências e enviado ao serviço de acompanhamento da declaração.
 */
public class GCM {

    private static final String TAG = GCM.class.getSimpleName();
    private static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Registra o aparelho em segundo plano, se ainda não houver id de registro.
     */
    public void registrarNuvem(Activity activity) {
        // null binds to the Runnable overload, since a boolean parameter cannot take null, so no
        // callback runs afterwards.
        registrarNuvem(activity, null);
    }

    /**
     * Com emSegundoPlano false o registro é feito na própria thread, para quem já está fora da
     * thread principal e lê o id logo em seguida.
     */
    public void registrarNuvem(Activity activity, boolean emSegundoPlano) {
        // With true this is the same as the one-argument call, including its already-registered
        // check.
        if (emSegundoPlano) {
            registrarNuvem(activity);
        } else {
            // This path registers without first checking for a stored id.
            registrar(activity.getApplicationContext());
        }
    }

    /**
     * Registra o aparelho em segundo plano, se ainda não houver id de registro, e depois executa
     * aoTerminar (se houver) na thread principal, tendo o registro dado certo ou não.
     */
    public void registrarNuvem(Activity activity, final Runnable aoTerminar) {
        final Context context = activity.getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // An empty stored id is the only sign of not being registered, so an earlier
                // failed attempt is retried here.
                if (getRegistrationId(context).isEmpty()) {
                    registrar(context);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (aoTerminar != null) {
                    aoTerminar.run();
                }
            }
        }.execute();
    }

    /**
     * Retorna o id de registro guardado, ou "" quando o aparelho ainda não foi registrado.
     */
    public static String getRegistrationId(Context context) {
        return getGCMPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Pede o id de registro à nuvem e o guarda. Uma falha fica no log e o id continua vazio.
     */
    private static void registrar(Context context) {
        try {
            // register blocks on a network call, so this must run off the main thread.
            String regId = GoogleCloudMessaging.getInstance(context).register(Constantes.SENDER_ID);
            // apply writes asynchronously, but getRegistrationId in this process sees the new
            // value right away.
            getGCMPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
        } catch (IOException e) {
            Log.e(TAG, "Erro ao registrar na nuvem: " + e.getMessage());
        }
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        // The file is named after the class, separate from the app's other preferences.
        return context.getSharedPreferences(GCM.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
