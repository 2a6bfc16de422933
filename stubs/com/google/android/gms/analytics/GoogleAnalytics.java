// Substituto escrito para este projeto de com.google.android.gms.analytics.GoogleAnalytics (o
// serviço do Google não existe aqui): um por aplicação; dá trackers e aceita os relatos das
// atividades, que não vão a lugar algum.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instancia;

    private final Context context;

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

    /**
     * The body is empty. The library uses these reports for automatic activity tracking and for
     * starting sessions.
     */
    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
