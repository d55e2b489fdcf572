/*
 * Maps LockscreenItem objects to lockscreen_table rows: an auto-assigned id, a required and unique
 * package id, two boolean flags and an integer priority. Apart from the id every column is NOT
 * NULL, so bindValues binds them unconditionally and readEntity reads them without NULL checks.
 * The Properties ordinals, createTable, the bind slots and the cursor offsets share one column
 * order and must change together.
 */
package moo.locker.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/** 
 * DAO for table "lockscreen_table".
*/
public class LockscreenTableDao extends org.greenrobot.greendao.AbstractDao<LockscreenItem, Long> {

    public static final String TABLENAME = "lockscreen_table";

    /**
     * Properties of entity LockscreenItem.
     */
    public static class Properties {
        public final static org.greenrobot.greendao.Property id = new org.greenrobot.greendao.Property(0, Long.class, "id", true, "_id");
        /**
         * The Java field names here differ from the property names: PackageName maps to the
         * property and column packageId, Display to display, Active to active and Priority to
         * priority.
         */
        public final static org.greenrobot.greendao.Property PackageName = new org.greenrobot.greendao.Property(1, String.class, "packageId", false, "packageId");
        public final static org.greenrobot.greendao.Property Display = new org.greenrobot.greendao.Property(2, boolean.class, "display", false, "display");
        public final static org.greenrobot.greendao.Property Active = new org.greenrobot.greendao.Property(3, boolean.class, "active", false, "active");
        public final static org.greenrobot.greendao.Property Priority = new org.greenrobot.greendao.Property(4, int.class, "priority", false, "priority");
    };


    public LockscreenTableDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // Chooses whether an existing lockscreen_table is tolerated (true) or makes the CREATE
        // fail (false).
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // UNIQUE on packageId allows at most one row per package; a plain insert for a package
        // that is already stored fails.
        db.execSQL("CREATE TABLE " + constraint + "\"lockscreen_table\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"packageId\" TEXT NOT NULL UNIQUE ," + // 1: packageId
                "\"display\" INTEGER NOT NULL ," + // 2: display
                "\"active\" INTEGER NOT NULL ," + // 3: active
                "\"priority\" INTEGER NOT NULL );"); // 4: priority
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"lockscreen_table\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, LockscreenItem entity) {
        // Clearing the bindings matters only for the id here, since every other slot is always
        // bound below.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id lets the AUTOINCREMENT key assign the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // packageId is bound without a check because the column requires a value.
        stmt.bindString(2, entity.getPackageId());
        // Both flags are stored as 1 or 0.
        stmt.bindLong(3, entity.isDisplay() ? 1l: 0l);
        stmt.bindLong(4, entity.isActive() ? 1l: 0l);
        // The int priority widens to long for binding; readEntity reads it back with getInt.
        stmt.bindLong(5, entity.getPriority());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LockscreenItem entity) {
        // Mirrors the other overload for Android's SQLiteStatement; the two must bind identical
        // slots.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Android's bindString throws IllegalArgumentException on null, so an item without a
        // packageId cannot be bound.
        stmt.bindString(2, entity.getPackageId());
        stmt.bindLong(3, entity.isDisplay() ? 1l: 0l);
        stmt.bindLong(4, entity.isActive() ? 1l: 0l);
        stmt.bindLong(5, entity.getPriority());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns the id column at offset, or null if it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public LockscreenItem readEntity(Cursor cursor, int offset) {
        // Any non-zero flag reads as true; with offset 1, for instance, display is read from
        // column 3 and priority from column 5.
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
    public void readEntity(Cursor cursor, LockscreenItem entity, int offset) {
        // Refreshes all five fields of an existing item from the row at offset.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPackageId(cursor.getString(offset + 1));
        entity.setDisplay(cursor.getShort(offset + 2) != 0);
        entity.setActive(cursor.getShort(offset + 3) != 0);
        entity.setPriority(cursor.getInt(offset + 4));
     }

    @Override
    public boolean hasKey(LockscreenItem entity) {
        // The item is keyed once it has a non-null id.
        return entity.getId() != null;
    }
    
    @Override
    protected final Long updateKeyAfterInsert(LockscreenItem entity, long rowId) {
        // Copies the row id from the insert into the item so that later updates target that row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(LockscreenItem entity) {
        // A null item gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        // Lets the library refresh item objects in place.
        return true;
    }
    
}
