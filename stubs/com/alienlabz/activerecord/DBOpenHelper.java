// Substituto escrito para este projeto de com.alienlabz.activerecord.DBOpenHelper (a biblioteca
// original não está disponível): o SQLiteOpenHelper do banco da aplicação. Na criação faz a
// tabela de cada modelo e entrega DatabaseCreated; na atualização entrega um DatabaseUpgrade com a
// versão antiga e a nova (ex.: de 3 para 5). A entrega vai aos métodos públicos da Application cujo
// parâmetro tem @Observes e é do tipo do evento.
package com.alienlabz.activerecord;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alienlabz.activerecord.event.DatabaseCreated;
import com.alienlabz.activerecord.event.DatabaseUpgrade;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import roboguice.event.Observes;

public class DBOpenHelper extends SQLiteOpenHelper {

    private final Application application;
    private final List<Class<? extends Model>> modelos;

    public DBOpenHelper(Application application, String nome, int versao, List<Class<? extends Model>> modelos) {
        super(application, nome, null, versao);
        this.application = application;
        this.modelos = modelos;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<? extends Model> modelo : modelos) {
            db.execSQL(Model.getSQLCreateTable(modelo));
        }
        entregar(new DatabaseCreated(db));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        entregar(new DatabaseUpgrade(db, oldVersion, newVersion));
    }

    /**
     * Um erro do método que recebe o evento sobe, e a criação ou atualização do banco é desfeita.
     */
    private void entregar(Object evento) {
        for (Method metodo : application.getClass().getMethods()) {
            if (metodo.getParameterTypes().length == 1 && metodo.getParameterTypes()[0] == evento.getClass()
                    && temObserves(metodo.getParameterAnnotations()[0])) {
                try {
                    metodo.invoke(application, evento);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                }
            }
        }
    }

    private static boolean temObserves(Annotation[] anotacoes) {
        for (Annotation anotacao : anotacoes) {
            if (anotacao instanceof Observes) {
                return true;
            }
        }
        return false;
    }
}
