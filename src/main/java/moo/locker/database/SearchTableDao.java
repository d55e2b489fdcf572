/*
 * Maps SearchRecord objects to search_table rows with greenDAO: an auto-assigned id, a required
 * title, optional json and type text, a history flag and an optional timestamp. Unlike
 * history_table, the title here has no UNIQUE constraint, so several rows may share one title. The
 * Properties ordinals, createTable, the bind slots (ordinal plus one) and the cursor offsets
 * (offset plus ordinal) follow one column order and must change together. bindValues feeds
 * inserts, updateKeyAfterInsert stores the new row id, and readEntity builds or refreshes records
 * from cursor rows.
 */
package moo.locker.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/** 
 * DAO for table "search_table".
*/
public class SearchTableDao extends org.greenrobot.greendao.AbstractDao<SearchRecord, Long> {

    public static final String TABLENAME = "search_table";

    /**
     * Properties of entity SearchRecord.
     */
    public static class Properties {
        /**
         * The ordinals 0 to 5 must match the column order in createTable; type, for example, has
         * ordinal 3, is bound at slot 4 and is read at offset plus 3.
         */
        public final static org.greenrobot.greendao.Property id = new org.greenrobot.greendao.Property(0, Long.class, "id", true, "_id");
        public final static org.greenrobot.greendao.Property title = new org.greenrobot.greendao.Property(1, String.class, "title", false, "title");
        public final static org.greenrobot.greendao.Property json = new org.greenrobot.greendao.Property(2, String.class, "json", false, "json");
        public final static org.greenrobot.greendao.Property type = new org.greenrobot.greendao.Property(3, String.class, "type", false, "type");
        public final static org.greenrobot.greendao.Property isHistory = new org.greenrobot.greendao.Property(4, boolean.class, "isHistory", false, "isHistory");
        public final static org.greenrobot.greendao.Property timestamp = new org.greenrobot.greendao.Property(5, Long.class, "timestamp", false, "timestamp");
    };


    public SearchTableDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists false, the CREATE fails if search_table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only title and isHistory are NOT NULL; the other columns accept NULL, which the null
        // checks in bindValues and readEntity rely on.
        db.execSQL("CREATE TABLE " + constraint + "\"search_table\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"title\" TEXT NOT NULL ," + // 1: title
                "\"json\" TEXT," + // 2: json
                "\"type\" TEXT," + // 3: type
                "\"isHistory\" INTEGER NOT NULL ," + // 4: isHistory
                "\"timestamp\" INTEGER);"); // 5: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"search_table\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, SearchRecord entity) {
        // Resets all slots to NULL so that skipped nullable fields cannot keep values from an
        // earlier binding.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Leaving the id unbound makes SQLite assign the next AUTOINCREMENT key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Title is bound without a check because its column rejects NULL.
        stmt.bindString(2, entity.getTitle());
 
        // json and type are bound only when present and otherwise stay NULL.
        String json = entity.getJson();
        if (json != null) {
            stmt.bindString(3, json);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
        // The flag is stored as 1 or 0.
        stmt.bindLong(5, entity.isHistory() ? 1l: 0l);
 
        // A null timestamp is stored as NULL rather than 0.
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(6, timestamp);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SearchRecord entity) {
        // Same bindings as the DatabaseStatement overload; the slot numbers in both must stay
        // identical.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Android's bindString throws IllegalArgumentException for null, so a record without a
        // title fails here.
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
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns the id at offset, or null when the column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public SearchRecord readEntity(Cursor cursor, int offset) {
        // With offset 0, json is read from column 2 and timestamp from column 5; NULL text and
        // timestamp columns come back as null, and any non-zero isHistory becomes true.
        SearchRecord entity = new SearchRecord(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // json
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
            cursor.getShort(offset + 4) != 0, // isHistory
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // timestamp
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SearchRecord entity, int offset) {
        // Refreshes all six fields of an existing record, with the same offsets and null handling
        // as the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.getString(offset + 1));
        entity.setJson(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsHistory(cursor.getShort(offset + 4) != 0);
        entity.setTimestamp(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }

    @Override
    public boolean hasKey(SearchRecord entity) {
        // A non-null id marks the record as keyed.
        return entity.getId() != null;
    }
    
    @Override
    protected final Long updateKeyAfterInsert(SearchRecord entity, long rowId) {
        // Writes the generated row id into the record so that it can be updated or deleted later
        // by key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SearchRecord entity) {
        // Tolerates a null record by returning null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        // True permits in-place refresh of record objects.
        return true;
    }
    
}
