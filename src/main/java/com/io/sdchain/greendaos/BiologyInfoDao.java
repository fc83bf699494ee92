/*
 * Maps BiologyInfo objects to rows of the BIOLOGY_INFO SQLite table for greenDAO, which calls
 * these methods during inserts, updates and queries. Writes go through bindValues, which fills
 * statement parameters 1 to 5 in column order. Reads go through readKey and readEntity, which take
 * the same five columns from a cursor starting at a given offset. The row id is the key, and after
 * an insert the assigned rowid is copied back into the entity.
 */
package com.io.sdchain.greendaos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.io.sdchain.net.model.BiologyInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class BiologyInfoDao extends AbstractDao<BiologyInfo, Long> {

    public static final String TABLENAME = "BIOLOGY_INFO";

    // Properties
    public static class Properties {
        /**
         * Each Property's first argument is its column index and the last is the SQL column name.
         * Indexes 0 to 4 must match the column order used in createTable, bindValues and
         * readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, String.class, "type", false, "TYPE");
        public final static Property Token = new Property(2, String.class, "token", false, "TOKEN");
        public final static Property Time = new Property(3, Long.class, "time", false, "TIME");
        public final static Property PsdInfo = new Property(4, String.class, "psdinfo", false, "PSDINFO");
    }

    public BiologyInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite treats it as the rowid and
        // picks a value when none is bound.
        db.execSQL("CREATE TABLE " + constraint + "\"BIOLOGY_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TYPE\" TEXT," + // 1: type
                "\"TOKEN\" TEXT," + // 2: token
                "\"TIME\" INTEGER," + // 3: time
                "\"PSDINFO\" TEXT);"); // 4: psdinfo
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BIOLOGY_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement dbStatement, BiologyInfo entity) {
        // Clearing first means any parameter skipped below for a null field is written as NULL.
        // Without it, that parameter would keep a value from an earlier binding of the same
        // statement.
        dbStatement.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 unbound, so SQLite assigns a new rowid on insert.
            dbStatement.bindLong(1, id);
        }
 
        String type = entity.getType();
        if (type != null) {
            dbStatement.bindString(2, type);
        }
 
        String token = entity.getToken();
        if (token != null) {
            dbStatement.bindString(3, token);
        }
 
        Long time = entity.getTime();
        if (time != null) {
            dbStatement.bindLong(4, time);
        }
 
        String psdinfo = entity.getPsdinfo();
        if (psdinfo != null) {
            dbStatement.bindString(5, psdinfo);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BiologyInfo entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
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

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this table's first column in the cursor. A NULL key yields null
        // instead of whatever getLong gives for NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public BiologyInfo readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its property index. With offset 2, the id comes from
        // column 2 and psdinfo from column 6, and each NULL becomes a Java null.
        BiologyInfo entity = new BiologyInfo(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // token
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // time
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // psdinfo
        );
        return entity;
    }
    
    @Override
    protected final Long updateKeyAfterInsert(BiologyInfo entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity, so the caller's object carries its new
        // key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public void readEntity(Cursor cursor, BiologyInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setToken(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setPsdinfo(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    public Long getKey(BiologyInfo entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(BiologyInfo entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
