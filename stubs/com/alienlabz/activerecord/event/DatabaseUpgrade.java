// Substituto escrito para este projeto do evento com.alienlabz.activerecord.event.DatabaseUpgrade
// (a biblioteca original não está disponível): o banco passa da versão antiga à nova.
package com.alienlabz.activerecord.event;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseUpgrade {

    private final SQLiteDatabase database;
    private final int oldVersion;
    private final int newVersion;

    public DatabaseUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        this.database = database;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public int getOldVersion() {
        return oldVersion;
    }

    public int getNewVersion() {
        return newVersion;
    }
}
