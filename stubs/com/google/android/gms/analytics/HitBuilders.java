// Substituto escrito para este projeto de com.google.android.gms.analytics.HitBuilders (o serviço
// do Google não existe aqui): monta os parâmetros de um hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Hit de exibição de tela.
     */
    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
