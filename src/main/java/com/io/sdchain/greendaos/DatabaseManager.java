/*
 * Lazily opens the "local-db" database and keeps a single DaoSession for the app. The first
 * getInstance call opens it writable, which runs the helper's create or upgrade step. Later calls
 * return the same instance and ignore their context.
 */
package com.io.sdchain.greendaos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
    private DaoSession daoSession;

    private static DatabaseManager instance;

    private DatabaseManager(Context context){
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "local-db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public static DatabaseManager getInstance(Context context) {
        if(instance == null)
            instance = new DatabaseManager(context);
        return instance;
    }

}
