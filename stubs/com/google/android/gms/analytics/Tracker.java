// Substituto escrito para este projeto de com.google.android.gms.analytics.Tracker (o serviço do
// Google não existe aqui): guarda os hits que recebe, cada um com a tela corrente em "&cd".
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /**
     * Os hits enviados, na ordem.
     */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        // Hits are only added to the hits list. The library's Tracker dispatches each hit to
        // Google Analytics.
        hits.add(hit);
    }
}
