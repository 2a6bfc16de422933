// Substituto escrito para este projeto de com.google.android.gms.analytics.GoogleAnalytics (o
// serviço do Google não existe aqui): um por aplicação; dá trackers e guarda o início e o fim das
// atividades que lhe são relatados.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalytics {

    private static GoogleAnalytics instancia;

    private final Context context;

    /**
     * "start " ou "stop " seguido do nome da classe da atividade, na ordem dos relatos.
     */
    public final List<String> atividades = Collections.synchronizedList(new ArrayList<String>());

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context aplicacao = context.getApplicationContext();
        if (instancia == null || instancia.context != aplicacao) {
            instancia = new GoogleAnalytics(aplicacao);
        }
        return instancia;
    }

    /**
     * A configuração XML do tracker não é lida: aqui não há para onde enviar os hits.
     */
    public Tracker newTracker(int configuracao) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
        atividades.add("start " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        atividades.add("stop " + activity.getClass().getName());
    }
}
