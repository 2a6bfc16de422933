// Substituto escrito para este projeto de com.alienlabz.AlienDroid (a biblioteca original não está
// disponível): prepara o banco da aplicação a partir de assets/aliendroid.properties
// (database.name, database.version e database.models, os nomes das classes de modelo separados
// por vírgula) e registra o DBOpenHelper em Beans. O banco só é aberto no primeiro uso.
package com.alienlabz;

import android.app.Application;

import com.alienlabz.activerecord.DBOpenHelper;
import com.alienlabz.activerecord.Model;
import com.alienlabz.util.Beans;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AlienDroid {

    public static void init(Application application) {
        Properties configuracao = new Properties();
        try (InputStream entrada = application.getAssets().open("aliendroid.properties")) {
            configuracao.load(entrada);
        } catch (IOException e) {
            throw new IllegalStateException("assets/aliendroid.properties não pôde ser lido", e);
        }
        List<Class<? extends Model>> modelos = new ArrayList<>();
        try {
            for (String modelo : configuracao.getProperty("database.models", "").split(",")) {
                if (!modelo.trim().isEmpty()) {
                    modelos.add(Class.forName(modelo.trim()).asSubclass(Model.class));
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Modelo de assets/aliendroid.properties não encontrado", e);
        }
        Beans.setBean(DBOpenHelper.class, new DBOpenHelper(application,
                configuracao.getProperty("database.name"),
                Integer.parseInt(configuracao.getProperty("database.version").trim()), modelos));
    }
}
