package moo.locker.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Master of DAO (schema version 3): knows all DAOs.
*/ 
public class DaoMaster extends org.b.a.b_2 {
    /**
     * Handed to the open helper as the database version. DevOpenHelper's upgrade drops every
     * table, so data does not survive a version change handled there.
     */
    public static final int SCHEMA_VERSION = 3;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(org.b.a.a.a_2 db, boolean ifNotExists) {
        // Keep this list, dropAllTables and the constructor's list in step when adding or removing
        // a table.
        AppTableDao.createTable(db, ifNotExists);
        HistoryTableDao.createTable(db, ifNotExists);
        LockscreenTableDao.createTable(db, ifNotExists);
        SearchTableDao.createTable(db, ifNotExists);
        SharedTableDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(org.b.a.a.a_2 db, boolean ifExists) {
        AppTableDao.dropTable(db, ifExists);
        HistoryTableDao.dropTable(db, ifExists);
        LockscreenTableDao.dropTable(db, ifExists);
        SearchTableDao.dropTable(db, ifExists);
        SharedTableDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends org.b.a.a.b_2 {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void a(org.b.a.a.a_2 db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void a(org.b.a.a.a_2 db, int oldVersion, int newVersion) {
            // No data is migrated: every row in all five tables is lost. IF EXISTS lets the drop
            // run even when some tables are missing, and the one-argument override above then
            // recreates them.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            a(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new org.b.a.a.d(db));
    }

    public DaoMaster(org.b.a.a.a_2 db) {
        super(db, SCHEMA_VERSION);
        // Lists the same five DAOs as createAllTables and dropAllTables.
        a(AppTableDao.class);
        a(HistoryTableDao.class);
        a(LockscreenTableDao.class);
        a(SearchTableDao.class);
        a(SharedTableDao.class);
    }
    
    public DaoSession newSession() {
        return new DaoSession(a, org.b.a.b.d.Session, c);
    }
    
}
