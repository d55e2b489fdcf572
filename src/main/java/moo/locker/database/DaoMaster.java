/*
 * Ties the five table DAOs to one SQLite database at schema version 3. The constructor registers
 * each DAO class so that its configuration lands in daoConfigMap, and newSession passes that map
 * to a DaoSession. The static helpers create or drop every table by calling each DAO's own
 * createTable or dropTable. OpenHelper creates the tables when the database is first created.
 * DevOpenHelper handles a version change by dropping every table and recreating it, which loses
 * all stored rows.
 */
package moo.locker.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Master of DAO (schema version 3): knows all DAOs.
*/ 
public class DaoMaster extends org.greenrobot.greendao.AbstractDaoMaster {
    /**
     * The open helper receives this number, so raising it sends an existing database through
     * onUpgrade.
     */
    public static final int SCHEMA_VERSION = 3;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // None of the table definitions refers to another table, so the order of these calls
        // carries no dependency.
        AppTableDao.createTable(db, ifNotExists);
        HistoryTableDao.createTable(db, ifNotExists);
        LockscreenTableDao.createTable(db, ifNotExists);
        SearchTableDao.createTable(db, ifNotExists);
        SharedTableDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        AppTableDao.dropTable(db, ifExists);
        HistoryTableDao.dropTable(db, ifExists);
        LockscreenTableDao.dropTable(db, ifExists);
        SearchTableDao.dropTable(db, ifExists);
        SharedTableDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(org.greenrobot.greendao.database.Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // onCreate runs only when the database is first created, so no table exists yet and
            // ifNotExists can be false.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // IF EXISTS keeps the drop from failing on a table that was never created; onCreate
            // then rebuilds the schema with empty tables.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the Android database in greenDAO's Database interface so that both constructors
        // share one registration path.
        this(new org.greenrobot.greendao.database.StandardDatabase(db));
    }

    public DaoMaster(org.greenrobot.greendao.database.Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds the DaoConfig for one DAO class; a table whose DAO is not
        // registered here gets no config in the sessions.
        registerDaoClass(AppTableDao.class);
        registerDaoClass(HistoryTableDao.class);
        registerDaoClass(LockscreenTableDao.class);
        registerDaoClass(SearchTableDao.class);
        registerDaoClass(SharedTableDao.class);
    }
    
    public DaoSession newSession() {
        // Uses the Session identity scope by default: within one session, loading the same key
        // returns the same cached object.
        return new DaoSession(db, org.greenrobot.greendao.identityscope.IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(org.greenrobot.greendao.identityscope.IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
