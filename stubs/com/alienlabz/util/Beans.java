// Substituto escrito para este projeto de com.alienlabz.util.Beans (a biblioteca original não
// está disponível): guarda a instância única de cada tipo que o AlienDroid.init registra.
package com.alienlabz.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Beans {

    private static final Map<Class<?>, Object> beans = new ConcurrentHashMap<>();

    /**
     * A instância registrada do tipo, ou null antes do registro.
     */
    public static <T> T getBean(Class<T> tipo) {
        return tipo.cast(beans.get(tipo));
    }

    public static <T> void setBean(Class<T> tipo, T bean) {
        beans.put(tipo, bean);
    }
}
