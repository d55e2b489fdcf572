/*
 * Maps SharedRecord objects to shared_table rows: an auto-assigned id, three NOT NULL boolean
 * flags, a NOT NULL integer lockscreenSecurityType and an optional pinPassword text. Only the id
 * and pinPassword can be NULL, so they are the only values bound conditionally and read with null
 * checks. bindValues fills insert statements in column order, updateKeyAfterInsert copies the new
 * row id back, and readEntity builds or refreshes a record from the cursor row at a given offset.
 */
package moo.locker.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/** 
 * DAO for table "shared_table".
*/
public class SharedTableDao extends org.greenrobot.greendao.AbstractDao<SharedRecord, Long> {

    public static final String TABLENAME = "shared_table";

    /**
     * Properties of entity SharedRecord.
     */
    public static class Properties {
        /**
         * The ordinals 0 to 5 must match the column order in createTable; lockscreenSecurityType,
         * with ordinal 4, binds at slot 5 and reads at offset plus 4.
         */
        public final static org.greenrobot.greendao.Property id = new org.greenrobot.greendao.Property(0, Long.class, "id", true, "_id");
        public final static org.greenrobot.greendao.Property fbShowSwipeDialog = new org.greenrobot.greendao.Property(1, boolean.class, "fbShowSwipeDialog", false, "fb_show_swipe_dialog");
        public final static org.greenrobot.greendao.Property showTorvitoTutorial = new org.greenrobot.greendao.Property(2, boolean.class, "showTorvitoTutorial", false, "show_torvito_tutorial");
        public final static org.greenrobot.greendao.Property showFbTutorial = new org.greenrobot.greendao.Property(3, boolean.class, "showFbTutorial", false, "show_fb_tutorial");
        public final static org.greenrobot.greendao.Property lockscreenSecurityType = new org.greenrobot.greendao.Property(4, int.class, "lockscreenSecurityType", false, "lockscreen_security_type");
        public final static org.greenrobot.greendao.Property pinPassword = new org.greenrobot.greendao.Property(5, String.class, "pinPassword", false, "pin_password");
    };


    public SharedTableDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists false, the CREATE fails if shared_table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The schema does not limit the table to one row; each insert with a null id adds another
        // row.
        db.execSQL("CREATE TABLE " + constraint + "\"shared_table\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"fb_show_swipe_dialog\" INTEGER NOT NULL ," + // 1: fbShowSwipeDialog
                "\"show_torvito_tutorial\" INTEGER NOT NULL ," + // 2: showTorvitoTutorial
                "\"show_fb_tutorial\" INTEGER NOT NULL ," + // 3: showFbTutorial
                "\"lockscreen_security_type\" INTEGER NOT NULL ," + // 4: lockscreenSecurityType
                "\"pin_password\" TEXT);"); // 5: pinPassword
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"shared_table\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, SharedRecord entity) {
        // Clears earlier bindings so that a null id or pinPassword is written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound id lets the AUTOINCREMENT key choose the row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The three flags are stored as 1 or 0 in their NOT NULL columns.
        stmt.bindLong(2, entity.isFbShowSwipeDialog() ? 1l: 0l);
        stmt.bindLong(3, entity.isShowTorvitoTutorial() ? 1l: 0l);
        stmt.bindLong(4, entity.isShowFbTutorial() ? 1l: 0l);
        // The int security type widens to long for binding and is read back with getInt.
        stmt.bindLong(5, entity.getLockscreenSecurityType());
 
        // A null pinPassword leaves slot 6 NULL, which the TEXT column accepts.
        String pinPassword = entity.getPinPassword();
        if (pinPassword != null) {
            stmt.bindString(6, pinPassword);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SharedRecord entity) {
        // Must bind exactly the same slots as the DatabaseStatement overload so that both
        // statement paths produce the same row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.isFbShowSwipeDialog() ? 1l: 0l);
        stmt.bindLong(3, entity.isShowTorvitoTutorial() ? 1l: 0l);
        stmt.bindLong(4, entity.isShowFbTutorial() ? 1l: 0l);
        stmt.bindLong(5, entity.getLockscreenSecurityType());
 
        String pinPassword = entity.getPinPassword();
        if (pinPassword != null) {
            stmt.bindString(6, pinPassword);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns the id at offset, or null when the column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public SharedRecord readEntity(Cursor cursor, int offset) {
        // Any non-zero flag value reads as true; with offset 2, for example,
        // lockscreenSecurityType is read from column 6 and pinPassword from column 7.
        SharedRecord entity = new SharedRecord(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getShort(offset + 1) != 0, // fbShowSwipeDialog
            cursor.getShort(offset + 2) != 0, // showTorvitoTutorial
            cursor.getShort(offset + 3) != 0, // showFbTutorial
            cursor.getInt(offset + 4), // lockscreenSecurityType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // pinPassword
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SharedRecord entity, int offset) {
        // Refreshes all six fields of the given record from the row at offset, matching the
        // constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFbShowSwipeDialog(cursor.getShort(offset + 1) != 0);
        entity.setShowTorvitoTutorial(cursor.getShort(offset + 2) != 0);
        entity.setShowFbTutorial(cursor.getShort(offset + 3) != 0);
        entity.setLockscreenSecurityType(cursor.getInt(offset + 4));
        entity.setPinPassword(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }

    @Override
    public boolean hasKey(SharedRecord entity) {
        // The record counts as keyed once id is non-null.
        return entity.getId() != null;
    }
    
    @Override
    protected final Long updateKeyAfterInsert(SharedRecord entity, long rowId) {
        // Stores the row id SQLite assigned so that later updates hit this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SharedRecord entity) {
        // Returns null instead of throwing for a null record.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        // True allows the library to update record objects in place.
        return true;
    }
    
}
