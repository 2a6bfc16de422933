// Substituto escrito para este projeto do evento com.alienlabz.activerecord.event.DatabaseCreated
// (a biblioteca original não está disponível): o banco acabou de ser criado, com as tabelas dos
// modelos.
package com.alienlabz.activerecord.event;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseCreated {

    private final SQLiteDatabase database;

    public DatabaseCreated(SQLiteDatabase database) {
        this.database = database;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }
}
