// Substituto escrito para este projeto de
// nl.afas.cordova.plugin.secureLocalStorage.SecureLocalStorageListener (o plugin original não está
// disponível): quem é avisado de cada mudança do SecureLocalStorage.
package nl.afas.cordova.plugin.secureLocalStorage;

public interface SecureLocalStorageListener {

    /**
     * value é o novo valor da chave (null quando ela foi removida).
     */
    void onChange(SecureLocalStorage secureLocalStorage, String databaseName, String key, Object value);
}
