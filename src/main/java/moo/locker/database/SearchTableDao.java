package moo.locker.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/** 
 * DAO for table "search_table".
*/
public class SearchTableDao extends org.b.a.a_2<SearchRecord, Long> {

    public static final String TABLENAME = "search_table";

    /**
     * Properties of entity SearchRecord.
     */
    public static class Properties {
        public final static org.b.a.g id = new org.b.a.g(0, Long.class, "id", true, "_id");
        /**
         * title is NOT NULL but not UNIQUE here, unlike history_table, so several rows may share a
         * title.
         */
        public final static org.b.a.g title = new org.b.a.g(1, String.class, "title", false, "title");
        public final static org.b.a.g json = new org.b.a.g(2, String.class, "json", false, "json");
        public final static org.b.a.g type = new org.b.a.g(3, String.class, "type", false, "type");
        public final static org.b.a.g isHistory = new org.b.a.g(4, boolean.class, "isHistory", false, "isHistory");
        public final static org.b.a.g timestamp = new org.b.a.g(5, Long.class, "timestamp", false, "timestamp");
    };


    public SearchTableDao(org.b.a.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.b.a.a.a_2 db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Six columns with no package_id. Bind indexes run 1 to 6 and cursor offsets 0 to 5.
        db.a("CREATE TABLE " + constraint + "\"search_table\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"title\" TEXT NOT NULL ," + // 1: title
                "\"json\" TEXT," + // 2: json
                "\"type\" TEXT," + // 3: type
                "\"isHistory\" INTEGER NOT NULL ," + // 4: isHistory
                "\"timestamp\" INTEGER);"); // 5: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.b.a.a.a_2 db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"search_table\"";
        db.a(sql);
    }

    @Override
    protected final void a(org.b.a.a.c_2 stmt, SearchRecord entity) {
        stmt.d();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.a(1, id);
        }
        stmt.a(2, entity.getTitle());
 
        String json = entity.getJson();
        if (json != null) {
            stmt.a(3, json);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.a(4, type);
        }
        stmt.a(5, entity.isHistory() ? 1l: 0l);
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.a(6, timestamp);
        }
    }

    @Override
    protected final void a(SQLiteStatement stmt, SearchRecord entity) {
        // Clearing makes json, type or timestamp NULL in the row when they are null on the record.
        // A null id lets SQLite assign the next key.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // bindString throws IllegalArgumentException on null. title is required because the column
        // is NOT NULL.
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
    public Long c(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public SearchRecord d(Cursor cursor, int offset) {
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
    protected final Long a(SearchRecord entity, long rowId) {
        // Copies the key SQLite assigned onto the record.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long a(SearchRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected final boolean a() {
        return true;
    }
    
}
