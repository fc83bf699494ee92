package com.io.sdchain.greendaos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.io.sdchain.net.model.BiologyInfo;

import org.greenrobot.a.g;

/**
 * Maps BiologyInfo to BIOLOGY_INFO. The Properties ordinals, the CREATE TABLE column order, the
 * bind indices and the readEntity offsets must stay aligned, or values land in the wrong columns.
 */
public class BiologyInfoDao extends org.greenrobot.a.a_2 {

    public static final String TABLENAME = "BIOLOGY_INFO";

    // Properties
    public static class Properties {
        /**
         * Id is the key column "_id". Its ordinal 0 is the offset readKey reads.
         */
        public final static g Id = new g(0, Long.class, "id", true, "_id");
        public final static g Type = new g(1, String.class, "type", false, "TYPE");
        public final static g Token = new g(2, String.class, "token", false, "TOKEN");
        public final static g Time = new g(3, Long.class, "time", false, "TIME");
        public final static g PsdInfo = new g(4, String.class, "psdinfo", false, "PSDINFO");
    }

    // Untyped entry points of the base DAO, delegating to the typed methods below.
    @Override
    protected Object a(Object entity, long rowId) {
        return attachKey((BiologyInfo) entity, rowId);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (BiologyInfo) entity);
    }

    @Override
    protected void a(org.greenrobot.a.a.c_2 dbStatement, Object entity) {
        bindValues(dbStatement, (BiologyInfo) entity);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public BiologyInfoDao(org.greenrobot.a.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.a.a.a_2 db, boolean ifNotExists) {
        // With ifNotExists, creating over an existing table is a no-op instead of an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Plain INTEGER PRIMARY KEY without AUTOINCREMENT lets SQLite reuse the id of a deleted
        // highest row.
        db.a("CREATE TABLE " + constraint + "\"BIOLOGY_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TYPE\" TEXT," + // 1: type
                "\"TOKEN\" TEXT," + // 2: token
                "\"TIME\" INTEGER," + // 3: time
                "\"PSDINFO\" TEXT);"); // 4: psdinfo
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.a.a.a_2 db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BIOLOGY_INFO\"";
        db.a(sql);
    }

    /**
     * Parameters are 1-based, so a column binds at ordinal + 1. For example, psdinfo at ordinal 4
     * binds at index 5.
     */
    protected final void bindValues(org.greenrobot.a.a.c_2 dbStatement, BiologyInfo entity) {
        dbStatement.b();
 
        Long id = entity.getId();
        if (id != null) {
            dbStatement.a(1, id);
        }
 
        String type = entity.getType();
        if (type != null) {
            dbStatement.a(2, type);
        }
 
        String token = entity.getToken();
        if (token != null) {
            dbStatement.a(3, token);
        }
 
        Long time = entity.getTime();
        if (time != null) {
            dbStatement.a(4, time);
        }
 
        String psdinfo = entity.getPsdinfo();
        if (psdinfo != null) {
            dbStatement.a(5, psdinfo);
        }
    }

    protected final void bindValues(SQLiteStatement stmt, BiologyInfo entity) {
        // The statement can be reused across entities. Without clearing, a value left by the
        // previous entity would stay at any index skipped below for a null field.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, which SQLite reads as NULL, so an insert gets a
        // new rowid.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }
 
        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(3, token);
        }
 
        Long time = entity.getTime();
        if (time != null) {
            stmt.bindLong(4, time);
        }
 
        String psdinfo = entity.getPsdinfo();
        if (psdinfo != null) {
            stmt.bindString(5, psdinfo);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor. A NULL "_id" gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public BiologyInfo readEntity(Cursor cursor, int offset) {
        // Each field is read at offset + ordinal, and isNull keeps SQL NULL as a Java null.
        BiologyInfo entity = new BiologyInfo(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // token
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // time
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // psdinfo
        );
        return entity;
    }
    
    /**
     * Copies rowId into the entity's id and returns it as the key.
     */
    protected final Long attachKey(BiologyInfo entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
}
