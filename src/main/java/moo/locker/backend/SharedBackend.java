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

    public SharedBackend(Context context) {
        this.context = context;
        DaoSession appDS = AppConfig.getDaoSession();
        if (appDS != null) {
            sharedTable = appDS.getSharedTableDao();
            // sharedTable stays null when getDaoSession returns null. Only createSettings,
            // hasSettings and getValue check for that.
            sharedTable.e();
        }
    }

    public void createSettings(boolean isNews, boolean isReceive, boolean isFlagThree, int value, String userKey) {
        // Writes a record only when i() reports zero, so calling this again does not change
        // existing settings.
        if (sharedTable != null && sharedTable.i() == 0) {
            SharedRecord shared = new SharedRecord();
            shared.setFlagOne(isNews);
            shared.setFlagTwo(isReceive);
            shared.setFlagThree(isFlagThree);
            shared.setValue(value);
            // An empty key means no key is set. getKey returns "" for it without decrypting.
            shared.setKey("");
            sharedTable.b(shared);
            // userKey must be non-null. The empty string leaves the key unset.
            if (!userKey.isEmpty()) {
                updateKey(userKey);
            }
        }
    }

    public boolean hasSettings() {
        return sharedTable != null && sharedTable.i() > 0;
    }

    public void setValue(int value) {
        for (SharedRecord s : sharedTable.g().a(1).b()) {
            s.setValue(value);
            sharedTable.f(s);
        }
    }

    public int getValue() {
        int value = 0;
        if (sharedTable != null) {
            for (SharedRecord s : sharedTable.g().a(1).b()) {
                // Keeps the value of the last record returned, or 0 if there is none.
                value = s.getValue();
            }
        }
        return value;
    }

    public void updateKey(String userKey) {
        for (SharedRecord s : sharedTable.g().a(1).b()) {
            s.setKey(AppUtils.encrypt(userKey));
            sharedTable.f(s);
        }

        // After the write, later calls use a DAO from a freshly opened session.
        sharedTable = AppConfig.openDaoSession(context).getSharedTableDao();
        sharedTable.e();
    }

    public String getKey() {
        String output = "";

        org.b.a.a.a_2 db = sharedTable.j();
        db.a();
        try {

            for (SharedRecord s : sharedTable.g().a(1).b()) {
                // Any decrypt failure is swallowed and "" is returned.
                if (!s.getKey().isEmpty()) {
                    output = AppUtils.decrypt(s.getKey());
                }
            }

            db.c();
        } catch (Exception e) {

        } finally {
            db.b();
        }
        return output;
    }

    public void setFlagOne(boolean flagOne) {
        for (SharedRecord s : sharedTable.g().a(1).b()) {
            s.setFlagOne(flagOne);
            sharedTable.f(s);
        }
    }

    public boolean isFlagOne() {
        // Defaults to false when there is no record.
        boolean isFlagOne = false;
        for (SharedRecord s : sharedTable.g().a(1).b()) {
            isFlagOne = s.isFlagOne();
            break;
        }
        return isFlagOne;
    }

    public void setFlagTwo(boolean flagTwo) {
        for (SharedRecord s : sharedTable.g().a(1).b()) {
            s.setFlagTwo(flagTwo);
            sharedTable.f(s);
        }
    }

    public boolean isFlagTwo() {
        // Unlike flag one, defaults to true when there is no record.
        boolean isFlagTwo = true;
        for (SharedRecord s : sharedTable.g().a(1).b()) {
            isFlagTwo = s.isFlagTwo();
            break;
        }
        return isFlagTwo;
    }

    public void setFlagThree(boolean flagThree) {
        for (SharedRecord s : sharedTable.g().a(1).b()) {
            s.setFlagThree(flagThree);
            sharedTable.f(s);
        }
    }

    public boolean isFlagThree() {
        // Defaults to true when there is no record.
        boolean isFlagThree = true;
        for (SharedRecord s : sharedTable.g().a(1).b()) {
            isFlagThree = s.isFlagThree();
            break;
        }
        return isFlagThree;
    }

}
