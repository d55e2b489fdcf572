/*
 * Keeps a single row of user settings (three flags, an integer and an encrypted key) in a local
 * table. Every getter and setter works on the first row returned by a limit(1) query.
 * createSettings inserts that row once, and the setters change nothing until it exists. The DAO's
 * cached entities are detached at construction and again after updateKey reopens the session, so
 * later reads go back to the database.
 */
package moo.locker.backend;

import android.content.Context;

import moo.locker.core.AppConfig;
import moo.locker.database.DaoSession;
import moo.locker.database.SharedRecord;
import moo.locker.database.SharedTableDao;
import moo.locker.util.AppUtils;

public class SharedBackend {

    private SharedTableDao sharedTable;
    private final Context context;

    /**
     * sharedTable stays null without a session. Only createSettings, hasSettings and getValue
     * check for that; the other methods need it non-null.
     */
    public SharedBackend(Context context) {
        this.context = context;
        DaoSession appDS = AppConfig.getDaoSession();
        if (appDS != null) {
            sharedTable = appDS.getSharedTableDao();
            sharedTable.detachAll();
        }
    }

    public void createSettings(boolean isNews, boolean isReceive, boolean isFlagThree, int value, String userKey) {
        // Writes a record only when count() reports zero, so calling this again does not change
        // existing settings.
        if (sharedTable != null && sharedTable.count() == 0) {
            SharedRecord shared = new SharedRecord();
            shared.setFlagOne(isNews);
            shared.setFlagTwo(isReceive);
            shared.setFlagThree(isFlagThree);
            shared.setValue(value);
            shared.setKey("");
            sharedTable.insert(shared);
            // userKey must be non-null; an empty key leaves the stored key as an empty string.
            if (!userKey.isEmpty()) {
                updateKey(userKey);
            }
        }
    }

    public boolean hasSettings() {
        return sharedTable != null && sharedTable.count() > 0;
    }

    public void setValue(int value) {
        for (SharedRecord s : sharedTable.queryBuilder().limit(1).list()) {
            s.setValue(value);
            sharedTable.update(s);
        }
    }

    /**
     * Returns 0 when no settings row exists.
     */
    public int getValue() {
        int value = 0;
        if (sharedTable != null) {
            for (SharedRecord s : sharedTable.queryBuilder().limit(1).list()) {
                value = s.getValue();
            }
        }
        return value;
    }

    /**
     * After the encrypted key is written, sharedTable is replaced by the DAO of a freshly opened
     * session.
     */
    public void updateKey(String userKey) {
        for (SharedRecord s : sharedTable.queryBuilder().limit(1).list()) {
            s.setKey(AppUtils.encrypt(userKey));
            sharedTable.update(s);
        }

        sharedTable = AppConfig.openDaoSession(context).getSharedTableDao();
        sharedTable.detachAll();
    }

    /**
     * Returns an empty string when no row exists, when the stored key is empty, or when the query
     * or decryption throws.
     */
    public String getKey() {
        String output = "";

        org.greenrobot.greendao.database.Database db = sharedTable.getDatabase();
        db.beginTransaction();
        try {

            for (SharedRecord s : sharedTable.queryBuilder().limit(1).list()) {
                if (!s.getKey().isEmpty()) {
                    output = AppUtils.decrypt(s.getKey());
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            db.endTransaction();
        }
        return output;
    }

    public void setFlagOne(boolean flagOne) {
        for (SharedRecord s : sharedTable.queryBuilder().limit(1).list()) {
            s.setFlagOne(flagOne);
            sharedTable.update(s);
        }
    }

    public boolean isFlagOne() {
        boolean isFlagOne = false;
        for (SharedRecord s : sharedTable.queryBuilder().limit(1).list()) {
            isFlagOne = s.isFlagOne();
            break;
        }
        return isFlagOne;
    }

    public void setFlagTwo(boolean flagTwo) {
        for (SharedRecord s : sharedTable.queryBuilder().limit(1).list()) {
            s.setFlagTwo(flagTwo);
            sharedTable.update(s);
        }
    }

    public boolean isFlagTwo() {
        // Defaults to true when no row exists, whereas isFlagOne defaults to false.
        boolean isFlagTwo = true;
        for (SharedRecord s : sharedTable.queryBuilder().limit(1).list()) {
            isFlagTwo = s.isFlagTwo();
            break;
        }
        return isFlagTwo;
    }

    public void setFlagThree(boolean flagThree) {
        for (SharedRecord s : sharedTable.queryBuilder().limit(1).list()) {
            s.setFlagThree(flagThree);
            sharedTable.update(s);
        }
    }

    public boolean isFlagThree() {
        boolean isFlagThree = true;
        for (SharedRecord s : sharedTable.queryBuilder().limit(1).list()) {
            isFlagThree = s.isFlagThree();
            break;
        }
        return isFlagThree;
    }

}
