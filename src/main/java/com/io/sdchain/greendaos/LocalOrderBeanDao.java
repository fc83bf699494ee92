package com.io.sdchain.greendaos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.io.sdchain.net.model.LocalOrderBean;

import org.greenrobot.a.g;

/**
 * Maps LocalOrderBean to LOCAL_ORDER_BEAN. The ordinals, column order, bind indices and read
 * offsets must all change together.
 */
public class LocalOrderBeanDao extends org.greenrobot.a.a_2 {

    public static final String TABLENAME = "LOCAL_ORDER_BEAN";

    // Properties
    public static class Properties {
        public final static g Id = new g(0, Long.class, "id", true, "_id");
        public final static g UserId = new g(1, String.class, "userId", false, "USER_ID");
        public final static g Sequence = new g(2, String.class, "sequence", false, "SEQUENCE");
        public final static g AddTime = new g(3, Long.class, "addTime", false, "ADD_TIME");
    }

    // Untyped entry points of the base DAO, delegating to the typed methods below.
    @Override
    protected Object a(Object entity, long rowId) {
        return attachKey((LocalOrderBean) entity, rowId);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (LocalOrderBean) entity);
    }

    @Override
    protected void a(org.greenrobot.a.a.c_2 dbStatement, Object entity) {
        bindValues(dbStatement, (LocalOrderBean) entity);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public LocalOrderBeanDao(org.greenrobot.a.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.a.a.a_2 db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT stops SQLite from ever reusing a deleted id, unlike BIOLOGY_INFO. No
        // constraint makes USER_ID plus SEQUENCE unique; only the existence check in
        // LocalOrderBeanManager.save avoids duplicates.
        db.a("CREATE TABLE " + constraint + "\"LOCAL_ORDER_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_ID\" TEXT," + // 1: userId
                "\"SEQUENCE\" TEXT," + // 2: sequence
                "\"ADD_TIME\" INTEGER);"); // 3: addTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.a.a.a_2 db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCAL_ORDER_BEAN\"";
        db.a(sql);
    }

    /**
     * Index is ordinal + 1. For example, addTime at ordinal 3 binds at index 4. Null fields are
     * left unbound.
     */
    protected final void bindValues(org.greenrobot.a.a.c_2 dbStatement, LocalOrderBean entity) {
        dbStatement.b();
 
        Long id = entity.getId();
        if (id != null) {
            dbStatement.a(1, id);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            dbStatement.a(2, userId);
        }
 
        String sequence = entity.getSequence();
        if (sequence != null) {
            dbStatement.a(3, sequence);
        }
 
        Long addTime = entity.getAddTime();
        if (addTime != null) {
            dbStatement.a(4, addTime);
        }
    }

    protected final void bindValues(SQLiteStatement stmt, LocalOrderBean entity) {
        // Clearing first stops a reused statement from keeping the previous entity's value where
        // this entity's field is null.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // With no id bound, SQLite assigns the next AUTOINCREMENT value on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
 
        String sequence = entity.getSequence();
        if (sequence != null) {
            stmt.bindString(3, sequence);
        }
 
        Long addTime = entity.getAddTime();
        if (addTime != null) {
            stmt.bindLong(4, addTime);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        // Reads "_id" at the given offset and returns null when the column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public LocalOrderBean readEntity(Cursor cursor, int offset) {
        // Columns are read at offset + ordinal. NULL stays null, so a missing addTime is not read
        // as a number.
        LocalOrderBean entity = new LocalOrderBean(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // sequence
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // addTime
        );
        return entity;
    }
    
    protected final Long attachKey(LocalOrderBean entity, long rowId) {
        // Writes rowId into the entity's id and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
}
