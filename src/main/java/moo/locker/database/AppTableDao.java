/*
 * Maps AppEntity objects to rows of the app_table SQLite table through greenDAO. The Properties
 * ordinals, the column list in createTable, the bind slots (ordinal plus one) and the cursor reads
 * (offset plus ordinal) all follow one column order, so adding or moving a column means changing
 * all four together. On insert the library fills the statement through bindValues, and when the id
 * was null it then calls updateKeyAfterInsert to copy the generated row id back. When reading,
 * readEntity builds new objects from cursor rows or refreshes existing ones.
 */
package moo.locker.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/** 
 * DAO for table "app_table".
*/
public class AppTableDao extends org.greenrobot.greendao.AbstractDao<AppEntity, Long> {

    public static final String TABLENAME = "app_table";

    /**
     * Properties of entity AppEntity.
     */
    public static class Properties {
        /**
         * For each property, the first argument is its column index and the last its column name.
         * Both must match createTable and the cursor offsets read in readEntity.
         */
        public final static org.greenrobot.greendao.Property id = new org.greenrobot.greendao.Property(0, Long.class, "id", true, "_id");
        public final static org.greenrobot.greendao.Property name = new org.greenrobot.greendao.Property(1, String.class, "name", false, "name");
        public final static org.greenrobot.greendao.Property packageId = new org.greenrobot.greendao.Property(2, String.class, "packageId", false, "package_id");
        public final static org.greenrobot.greendao.Property isHistory = new org.greenrobot.greendao.Property(3, boolean.class, "isHistory", false, "isHistory");
        public final static org.greenrobot.greendao.Property timestamp = new org.greenrobot.greendao.Property(4, Long.class, "timestamp", false, "timestamp");
    };


    public AppTableDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left untouched; with false the statement
        // fails if app_table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"app_table\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"name\" TEXT NOT NULL ," + // 1: name
                "\"package_id\" TEXT," + // 2: packageId
                "\"isHistory\" INTEGER NOT NULL ," + // 3: isHistory
                "\"timestamp\" INTEGER);"); // 4: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"app_table\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, AppEntity entity) {
        // Clearing first resets every slot to NULL, so if the statement is reused, a null id,
        // packageId or timestamp is written as NULL rather than as the value bound for the
        // previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 NULL, which lets the AUTOINCREMENT primary key choose the next
        // row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Name is bound without a null check because its column is NOT NULL, so every entity must
        // carry a name.
        stmt.bindString(2, entity.getName());
 
        String packageId = entity.getPackageId();
        if (packageId != null) {
            stmt.bindString(3, packageId);
        }
        // The boolean is stored as 1 or 0 in an INTEGER column.
        stmt.bindLong(4, entity.isHistory() ? 1l: 0l);
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(5, timestamp);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AppEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Android's SQLiteStatement.bindString throws IllegalArgumentException for null, so an
        // entity without a name cannot be bound on this path.
        stmt.bindString(2, entity.getName());
 
        String packageId = entity.getPackageId();
        if (packageId != null) {
            stmt.bindString(3, packageId);
        }
        stmt.bindLong(4, entity.isHistory() ? 1l: 0l);
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(5, timestamp);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the id column and returns null when that column holds NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public AppEntity readEntity(Cursor cursor, int offset) {
        // offset is the cursor index of the id column; with offset 2, for example, name is read
        // from column 3, isHistory from column 5 and timestamp from column 6, and any non-zero
        // isHistory value becomes true.
        AppEntity entity = new AppEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // packageId
            cursor.getShort(offset + 3) != 0, // isHistory
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // timestamp
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AppEntity entity, int offset) {
        // Overwrites id, name and packageId of the given object from the row that starts at
        // offset, using the same offsets as the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setPackageId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    @Override
    public boolean hasKey(AppEntity entity) {
        // A non-null id marks the entity as one that already has a database key.
        return entity.getId() != null;
    }
    
    @Override
    protected final Long updateKeyAfterInsert(AppEntity entity, long rowId) {
        // rowId is the id SQLite assigned on insert; on a freshly created table the first inserted
        // entity therefore ends up with id 1.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(AppEntity entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true tells the library that entity objects may be changed in place, as the
        // three-argument readEntity does.
        return true;
    }
    
}
