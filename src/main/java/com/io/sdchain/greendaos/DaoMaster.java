package com.io.sdchain.greendaos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Master of DAO (schema version 6): knows all DAOs.
*/
public class DaoMaster extends org.greenrobot.a.b_2 {
    /**
     * Raising this makes DevOpenHelper drop and recreate both tables on the next open, discarding
     * all stored rows.
     */
    public static final int SCHEMA_VERSION = 6;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(org.greenrobot.a.a.a_2 db, boolean ifNotExists) {
        // The two tables have no foreign keys, so the creation order does not matter.
        BiologyInfoDao.createTable(db, ifNotExists);
        LocalOrderBeanDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(org.greenrobot.a.a.a_2 db, boolean ifExists) {
        BiologyInfoDao.dropTable(db, ifExists);
        LocalOrderBeanDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends org.greenrobot.a.a.b_2 {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void a(org.greenrobot.a.a.a_2 db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes false because a fresh database has no tables yet. An existing table would
            // make the CREATE fail here.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void a(org.greenrobot.a.a.a_2 db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // IF EXISTS lets the drop succeed even when a table was absent in the old schema. The
            // call after it then rebuilds both tables at SCHEMA_VERSION.
            dropAllTables(db, true);
            a(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new org.greenrobot.a.a.d_2(db));
    }

    public DaoMaster(org.greenrobot.a.a.a_2 db) {
        super(db, SCHEMA_VERSION);
        a(BiologyInfoDao.class);
        a(LocalOrderBeanDao.class);
    }
    
    public DaoSession newSession() {
        return new DaoSession(a, org.greenrobot.a.b.d_2.Session, c);
    }
    
}
