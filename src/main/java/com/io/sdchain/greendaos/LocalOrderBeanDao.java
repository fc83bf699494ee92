/*
 * Maps LocalOrderBean objects to rows of the LOCAL_ORDER_BEAN SQLite table for greenDAO.
 * bindValues fills statement parameters 1 to 4 in column order for inserts and updates. readKey
 * and readEntity read the same four columns back from a cursor at a given offset. The rowid
 * assigned on insert is written back into the entity as its key.
 */
package com.io.sdchain.greendaos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.io.sdchain.net.model.LocalOrderBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class LocalOrderBeanDao extends AbstractDao<LocalOrderBean, Long> {

    public static final String TABLENAME = "LOCAL_ORDER_BEAN";

    // Properties
    public static class Properties {
        /**
         * Property indexes 0 to 3 follow the column order of createTable and are the offsets added
         * in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property Sequence = new Property(2, String.class, "sequence", false, "SEQUENCE");
        public final static Property AddTime = new Property(3, Long.class, "addTime", false, "ADD_TIME");
    }

    public LocalOrderBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With AUTOINCREMENT, SQLite never reuses the id of a deleted row. BIOLOGY_INFO's plain
        // INTEGER PRIMARY KEY differs: it may reuse the largest id once that row is deleted.
        db.execSQL("CREATE TABLE " + constraint + "\"LOCAL_ORDER_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_ID\" TEXT," + // 1: userId
                "\"SEQUENCE\" TEXT," + // 2: sequence
                "\"ADD_TIME\" INTEGER);"); // 3: addTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCAL_ORDER_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement dbStatement, LocalOrderBean entity) {
        // Clearing first means any field skipped below for being null is written as NULL.
        // Otherwise it would keep a value left from an earlier binding.
        dbStatement.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // An unbound id lets SQLite assign the next autoincrement value on insert.
            dbStatement.bindLong(1, id);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            dbStatement.bindString(2, userId);
        }
 
        String sequence = entity.getSequence();
        if (sequence != null) {
            dbStatement.bindString(3, sequence);
        }
 
        Long addTime = entity.getAddTime();
        if (addTime != null) {
            dbStatement.bindLong(4, addTime);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LocalOrderBean entity) {
        // Mirrors the DatabaseStatement overload for a raw Android SQLiteStatement, so keep both
        // in step when columns change.
        stmt.clearBindings();
 
        Long id = entity.getId();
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

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the _id column at offset and returns null for a NULL value.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public LocalOrderBean readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus their property index. With offset 0 they map straight to
        // indexes 0 to 3, and with offset 5 addTime comes from column 8.
        LocalOrderBean entity = new LocalOrderBean(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // sequence
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // addTime
        );
        return entity;
    }
    
    @Override
    protected final Long updateKeyAfterInsert(LocalOrderBean entity, long rowId) {
        // Stores the rowid returned by the insert on the entity, so a later update or delete by
        // key finds the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public void readEntity(Cursor cursor, LocalOrderBean entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSequence(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAddTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    @Override
    public Long getKey(LocalOrderBean entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(LocalOrderBean entity) {
        // Unlike getKey, this dereferences the entity, so it must not be passed null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
