// Substituto escrito para este projeto de
// nl.afas.cordova.plugin.secureLocalStorage.SecureLocalStorage (o plugin original não está
// disponível): um armazenamento de itens da aplicação que sobrevive ao reinício dela. Cada item
// fica nas SharedPreferences privadas "SecureLocalStorage" como JSON (Gson), junto com o nome da
// sua classe, e volta como objeto dessa classe (ou da classe pedida). Não cifra nada. Os listeners
// são avisados na thread principal.
package nl.afas.cordova.plugin.secureLocalStorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CordovaWebView;

public class SecureLocalStorage {

    private static final String NOME = "SecureLocalStorage";

    private static SecureLocalStorage instancia;

    private final Context context;
    private final SharedPreferences preferencias;
    private final Gson gson = new Gson();
    private final List<SecureLocalStorageListener> listeners = new CopyOnWriteArrayList<>();

    private SecureLocalStorage(Context context) {
        this.context = context;
        this.preferencias = context.getSharedPreferences(NOME, Context.MODE_PRIVATE);
    }

    /**
     * Um armazenamento por aplicação.
     */
    public static synchronized SecureLocalStorage getInstance(Context context) {
        Context aplicacao = context.getApplicationContext();
        if (instancia == null || instancia.context != aplicacao) {
            instancia = new SecureLocalStorage(aplicacao);
        }
        return instancia;
    }

    public static SecureLocalStorage getInstance(CordovaWebView webView) {
        return getInstance(webView.getContext());
    }

    public boolean isEmpty() throws SecureLocalStorageException {
        return preferencias.getAll().isEmpty();
    }

    /**
     * O item como objeto da classe com que foi gravado, ou null quando não há item.
     */
    public Object getItem(String key) throws SecureLocalStorageException {
        JsonObject item = lerItem(key);
        if (item == null) {
            return null;
        }
        try {
            return gson.fromJson(item.get("valor"), Class.forName(item.get("classe").getAsString()));
        } catch (ClassNotFoundException | JsonParseException e) {
            throw new SecureLocalStorageException("Item ilegível: " + key, e);
        }
    }

    /**
     * O item como objeto da classe pedida, ou null quando não há item.
     */
    public <T> T getItem(String key, Class<T> classe) throws SecureLocalStorageException {
        JsonObject item = lerItem(key);
        if (item == null) {
            return null;
        }
        try {
            return gson.fromJson(item.get("valor"), classe);
        } catch (JsonParseException e) {
            throw new SecureLocalStorageException("Item ilegível: " + key, e);
        }
    }

    /**
     * Grava o item (null o remove) e avisa os listeners.
     */
    public void setItem(String key, Object value) throws SecureLocalStorageException {
        if (value == null) {
            removeItem(key);
            return;
        }
        JsonObject item = new JsonObject();
        item.addProperty("classe", value.getClass().getName());
        item.add("valor", gson.toJsonTree(value));
        gravar(preferencias.edit().putString(key, item.toString()), key);
        avisar(key, value);
    }

    public void removeItem(String key) throws SecureLocalStorageException {
        gravar(preferencias.edit().remove(key), key);
        avisar(key, null);
    }

    public void registerListener(SecureLocalStorageListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(SecureLocalStorageListener listener) {
        listeners.remove(listener);
    }

    private JsonObject lerItem(String key) throws SecureLocalStorageException {
        String json = preferencias.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new SecureLocalStorageException("Item ilegível: " + key, e);
        }
    }

    private void gravar(SharedPreferences.Editor editor, String key) throws SecureLocalStorageException {
        if (!editor.commit()) {
            throw new SecureLocalStorageException("Item não gravado: " + key, null);
        }
    }

    /**
     * Os listeners mexem em views: gravado fora da thread principal, o aviso vai a ela.
     */
    private void avisar(final String key, final Object value) {
        for (final SecureLocalStorageListener listener : listeners) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onChange(this, NOME, key, value);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChange(SecureLocalStorage.this, NOME, key, value);
                    }
                });
            }
        }
    }

    public static class SecureLocalStorageException extends Exception {

        public SecureLocalStorageException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
