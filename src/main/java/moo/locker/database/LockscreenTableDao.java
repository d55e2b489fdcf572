package moo.locker.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/** 
 * DAO for table "lockscreen_table".
*/
public class LockscreenTableDao extends org.b.a.a_2<LockscreenItem, Long> {

    public static final String TABLENAME = "lockscreen_table";

    /**
     * Properties of entity LockscreenItem.
     */
    public static class Properties {
        public final static org.b.a.g id = new org.b.a.g(0, Long.class, "id", true, "_id");
        /**
         * This column is named packageId, not package_id as in app_table and history_table.
         * Queries by column name must use this spelling.
         */
        public final static org.b.a.g packageId = new org.b.a.g(1, String.class, "packageId", false, "packageId");
        public final static org.b.a.g display = new org.b.a.g(2, boolean.class, "display", false, "display");
        public final static org.b.a.g active = new org.b.a.g(3, boolean.class, "active", false, "active");
        public final static org.b.a.g priority = new org.b.a.g(4, int.class, "priority", false, "priority");
    };


    public LockscreenTableDao(org.b.a.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.b.a.a.a_2 db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // packageId is NOT NULL UNIQUE, so each package can have only one row. All other columns
        // are NOT NULL as well.
        db.a("CREATE TABLE " + constraint + "\"lockscreen_table\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"packageId\" TEXT NOT NULL UNIQUE ," + // 1: packageId
                "\"display\" INTEGER NOT NULL ," + // 2: display
                "\"active\" INTEGER NOT NULL ," + // 3: active
                "\"priority\" INTEGER NOT NULL );"); // 4: priority
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.b.a.a.a_2 db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"lockscreen_table\"";
        db.a(sql);
    }

    @Override
    protected final void a(org.b.a.a.c_2 stmt, LockscreenItem entity) {
        stmt.d();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.a(1, id);
        }
        stmt.a(2, entity.getPackageId());
        stmt.a(3, entity.isDisplay() ? 1l: 0l);
        stmt.a(4, entity.isActive() ? 1l: 0l);
        stmt.a(5, entity.getPriority());
    }

    @Override
    protected final void a(SQLiteStatement stmt, LockscreenItem entity) {
        // Clearing leaves id NULL when the entity has none, so SQLite picks the key.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getPackageId());
        // Booleans are stored as 1 or 0. priority is an int widened to long for binding.
        stmt.bindLong(3, entity.isDisplay() ? 1l: 0l);
        stmt.bindLong(4, entity.isActive() ? 1l: 0l);
        stmt.bindLong(5, entity.getPriority());
    }

    @Override
    public Long c(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public LockscreenItem d(Cursor cursor, int offset) {
        LockscreenItem entity = new LockscreenItem(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // packageId
            cursor.getShort(offset + 2) != 0, // display
            cursor.getShort(offset + 3) != 0, // active
            cursor.getInt(offset + 4) // priority
        );
        return entity;
    }
    
    @Override
    protected final Long a(LockscreenItem entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long a(LockscreenItem entity) {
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
