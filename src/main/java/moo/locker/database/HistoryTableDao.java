/*
 * Maps HistoryRecord objects to history_table rows with greenDAO. The table has seven columns:
 * title is required and unique, while json, type, timestamp and packageId may be NULL. The column
 * order is shared by the Properties ordinals, createTable, the bindValues slots (ordinal plus one)
 * and the readEntity offsets (offset plus ordinal), so all of them must change together. Inserts
 * go through bindValues and then, when no id was set, through updateKeyAfterInsert. Reads go
 * through readEntity, whose three-argument form refreshes a record already in memory.
 */
package moo.locker.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/** 
 * DAO for table "history_table".
*/
public class HistoryTableDao extends org.greenrobot.greendao.AbstractDao<HistoryRecord, Long> {

    public static final String TABLENAME = "history_table";

    /**
     * Properties of entity HistoryRecord.
     */
    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, property name, primary-key flag and SQL
         * column name; timestamp, with ordinal 5, is bound at slot 6 and read at offset plus 5.
         */
        public final static org.greenrobot.greendao.Property id = new org.greenrobot.greendao.Property(0, Long.class, "id", true, "_id");
        public final static org.greenrobot.greendao.Property title = new org.greenrobot.greendao.Property(1, String.class, "title", false, "title");
        public final static org.greenrobot.greendao.Property json = new org.greenrobot.greendao.Property(2, String.class, "json", false, "json");
        public final static org.greenrobot.greendao.Property type = new org.greenrobot.greendao.Property(3, String.class, "type", false, "type");
        public final static org.greenrobot.greendao.Property isHistory = new org.greenrobot.greendao.Property(4, boolean.class, "isHistory", false, "isHistory");
        public final static org.greenrobot.greendao.Property timestamp = new org.greenrobot.greendao.Property(5, Long.class, "timestamp", false, "timestamp");
        public final static org.greenrobot.greendao.Property packageId = new org.greenrobot.greendao.Property(6, String.class, "packageId", false, "package_id");
    };


    public HistoryTableDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists false, creating the table fails when history_table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because title is UNIQUE, a plain insert of a record whose title matches an existing row
        // fails the constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"history_table\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"title\" TEXT NOT NULL UNIQUE ," + // 1: title
                "\"json\" TEXT," + // 2: json
                "\"type\" TEXT," + // 3: type
                "\"isHistory\" INTEGER NOT NULL ," + // 4: isHistory
                "\"timestamp\" INTEGER," + // 5: timestamp
                "\"package_id\" TEXT);"); // 6: packageId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"history_table\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, HistoryRecord entity) {
        // Clears earlier bindings so that a skipped nullable field is written as NULL and does not
        // keep a value bound for another record.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Without an id, slot 1 stays NULL and SQLite assigns the next AUTOINCREMENT key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Title is bound unconditionally because the column is NOT NULL.
        stmt.bindString(2, entity.getTitle());
 
        // json, type, timestamp and packageId are bound only when they are present; a null leaves
        // the cleared slot as NULL.
        String json = entity.getJson();
        if (json != null) {
            stmt.bindString(3, json);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
        // The flag is stored as 1 for true and 0 for false.
        stmt.bindLong(5, entity.isHistory() ? 1l: 0l);
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(6, timestamp);
        }
 
        String packageId = entity.getPackageId();
        if (packageId != null) {
            stmt.bindString(7, packageId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, HistoryRecord entity) {
        // Binds the same values for Android's SQLiteStatement; both overloads must stay identical
        // so that both statement paths write the same row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // SQLiteStatement.bindString throws IllegalArgumentException on null, so a record without
        // a title fails here.
        stmt.bindString(2, entity.getTitle());
 
        String json = entity.getJson();
        if (json != null) {
            stmt.bindString(3, json);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
        stmt.bindLong(5, entity.isHistory() ? 1l: 0l);
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(6, timestamp);
        }
 
        String packageId = entity.getPackageId();
        if (packageId != null) {
            stmt.bindString(7, packageId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns the id at offset, or null when the column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public HistoryRecord readEntity(Cursor cursor, int offset) {
        // With offset 0 the seven columns are read as indexes 0 to 6 in declared order; any
        // non-zero isHistory value reads as true, and the nullable columns come back as null when
        // they are NULL.
        HistoryRecord entity = new HistoryRecord(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // json
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
            cursor.getShort(offset + 4) != 0, // isHistory
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // timestamp
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // packageId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, HistoryRecord entity, int offset) {
        // Writes all seven columns into the given record, with the same offsets and null handling
        // as the constructor path so that both readers agree.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.getString(offset + 1));
        entity.setJson(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsHistory(cursor.getShort(offset + 4) != 0);
        entity.setTimestamp(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setPackageId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }

    @Override
    public boolean hasKey(HistoryRecord entity) {
        // A record counts as keyed once its id is non-null.
        return entity.getId() != null;
    }
    
    @Override
    protected final Long updateKeyAfterInsert(HistoryRecord entity, long rowId) {
        // Stores the row id SQLite generated, so the in-memory record matches its row after the
        // insert.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(HistoryRecord entity) {
        // Returns null for a null record rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        // True allows the library to update record objects in place through the three-argument
        // readEntity.
        return true;
    }
    
}
