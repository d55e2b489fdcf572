/*
 * Keeps a greenDAO table of lockscreen entries, one per package name, each with active, display
 * and priority columns, and rotates which entry is shown. upsertItem registers the current
 * package, and advanceToNextItem moves the display flag to the next active entry.
 * markLockscreenOpened reports whether the current package is the entry to show, and
 * deactivateStale deactivates an uninstalled displayed package and advances. All writers lock the
 * same string literal and run inside a database transaction, and helper calls nest inside their
 * caller's lock and transaction.
 */
package moo.locker.backend;

import android.content.Context;

import java.util.List;

import moo.locker.core.Logger;
import moo.locker.database.DaoSession;
import moo.locker.database.LockscreenItem;
import moo.locker.database.LockscreenTableDao;
import moo.locker.receiver.LockscreenReceiver;
import moo.locker.util.AppUtils;
import moo.locker.util.PrefsStore;

public class LockscreenManager {

    /**
     * Stays null when no DaoSession was available, and every public method then does nothing.
     */
    private LockscreenTableDao dao;
    private PrefsStore preferences;
    /**
     * Built on the first advanceToNextItem call and reused afterwards, so the priority filter
     * chosen then applies to every later rotation.
     */
    private org.greenrobot.greendao.query.Query<LockscreenItem> cachedQuery;

    public LockscreenManager(Context context) {
        DaoSession session = moo.locker.core.AppConfig.getDaoSession(context);
        if (session != null) {
            dao = session.getLockscreenTableDao();
            // Clears greenDAO's identity scope so later queries load fresh rows instead of
            // previously cached entity objects.
            dao.detachAll();
        }
    }

    public void upsertItem(int priority, Context context) {

        synchronized ("dblock") {
            if (dao != null) {
                // Finds the highest-priority row whose package name matches the current package.
                List<LockscreenItem> lockscreenList = dao.queryBuilder().where(LockscreenTableDao.Properties.PackageName.like(AppUtils.getPackageName(context))).orderDesc(LockscreenTableDao.Properties.Priority).limit(1).list();
                // A new package is inserted as active but not displayed, and the early return
                // skips dumpItems.
                if (lockscreenList.size() == 0) {
                    LockscreenItem item = new LockscreenItem();
                    item.setPackageName(AppUtils.getPackageName(context));
                    item.setActive(true);
                    item.setDisplay(false);
                    item.setPriority(priority);
                    dao.insert(item);
                    return;
                } else {
                    org.greenrobot.greendao.database.Database db = dao.getDatabase();
                    db.beginTransaction();
                    try {
                        for (LockscreenItem item : lockscreenList) {
                            // An existing row is refreshed only while NoticeBackend holds a cached
                            // notice; otherwise it is left unchanged.
                            if (NoticeBackend.getCachedNotice() != null) {
                                item.setActive(true);
                                item.setPriority(priority);

                                dao.update(item);
                            }
                        }
                        db.setTransactionSuccessful();
                    } catch (Exception e) {

                    } finally {
                        db.endTransaction();
                    }
                }
            }
            dumpItems();
        }
    }


    public void deactivateStale(Context context) {
        synchronized ("dblock") {
            if (dao != null) {

                org.greenrobot.greendao.database.Database db = dao.getDatabase();
                db.beginTransaction();
                try {
                    // Only the single highest-priority row that is both active and displayed is
                    // checked.
                    List<LockscreenItem> lockscreenList = dao.queryBuilder().where(LockscreenTableDao.Properties.Active.eq(true), LockscreenTableDao.Properties.Display.eq(true)).orderDesc(LockscreenTableDao.Properties.Priority).limit(1).list();

                    for (LockscreenItem item : lockscreenList) {
                        if (!AppUtils.isPackageInstalled(item.getPackageName())) {
                            // setItemDisplay writes its flag into the active column, so this
                            // deactivates the uninstalled package before advanceToNextItem picks a
                            // successor.
                            setItemDisplay(item.getPackageName(), false);
                            advanceToNextItem(context);
                            LockscreenReceiver.refresh(moo.locker.core.AppConfig.getContext());
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {

                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    public void advanceToNextItem(Context context) {
        synchronized ("dblock") {
            if (dao != null) {
                /* Function will be thread safe */
                org.greenrobot.greendao.database.Database db = dao.getDatabase();
                db.beginTransaction();
                try {
                    // The query is built once; later calls reuse cachedQuery even if the
                    // permission preference or the rows change.
                    if (cachedQuery == null) {
                        if(preferences == null) preferences = new PrefsStore(context);
                        if(preferences.getBoolean("allow_permission", false)) {
                            // Tries priority 1 and then 0, and keeps the first query that returns
                            // rows. If both are empty, cachedQuery is left as the priority-0
                            // query.
                            for (int priority = 1; priority >= 0; priority--) {
                                cachedQuery = dao.queryBuilder().where(LockscreenTableDao.Properties.Active.eq(true), LockscreenTableDao.Properties.Priority.eq(priority)).build();
                                List<LockscreenItem> res = cachedQuery.list();
                                if (res.size() > 0)
                                    break;
                            }
                        }else {
                            cachedQuery = dao.queryBuilder().where(LockscreenTableDao.Properties.Active.eq(true)).orderDesc(LockscreenTableDao.Properties.Priority).build();
                        }
                    }

                    // forCurrentThread is needed because a greenDAO Query is bound to the thread
                    // that built it.
                    List<LockscreenItem> listLockscreenItems = cachedQuery.forCurrentThread().list();
                    // get next item
                    LockscreenItem activeItem = null;
                    // Every row is cleared and saved, and the row after the currently displayed
                    // one becomes the candidate. With rows A, B, C and B displayed, C is chosen;
                    // with C displayed, get(i + 1) throws, the candidate stays null and A is
                    // chosen below. If several rows are displayed, the last match wins.
                    for (int i = 0; i < listLockscreenItems.size(); i++) {
                        LockscreenItem temp = listLockscreenItems.get(i);
                        if (temp.getDisplay()) {
                            try {
                                activeItem = listLockscreenItems.get(i + 1);
                            } catch (IndexOutOfBoundsException e) {
                                // reached last obj
                            }
                        }
                        temp.setDisplay(false);
                        dao.update(temp);
                    }

                    // On an empty list get(0) throws, the catch swallows it, and no success mark
                    // is set, so the cleared display flags are not committed.
                    if (activeItem == null)
                        // if null init with first obj
                        activeItem = listLockscreenItems.get(0);

                    Logger.i("nextItem:" + activeItem.getPackageName());
                    // activeItem is the same object already cleared in the loop, so this second
                    // update sets its display flag back to true.
                    activeItem.setDisplay(true);

                    dao.update(activeItem);
                    db.setTransactionSuccessful();
                } catch (Exception e) {

                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Reads without the lock and returns an empty string unless the core debug flag is set.
     */
    public String dumpItems() {
        String ret = "";
        if (dao != null && moo.locker.core.AppConfig.debug) {
            List<LockscreenItem> lockscreenList = dao.queryBuilder().orderDesc(LockscreenTableDao.Properties.Priority).list();
            StringBuilder s = new StringBuilder();
            for (LockscreenItem item : lockscreenList) {
                s.append("item:");
                s.append(item.getPackageName());
                s.append(",active:");
                s.append(item.getActive());
                s.append(", display:");
                s.append(item.getDisplay());
                s.append(" ,priority:");
                s.append(item.getPriority());
                s.append("\n");
                Logger.i("item:" + item.getPackageName() + ",active:" + item.getActive() + ", display:" + item.getDisplay() + " ,priority:" + item.getPriority());
            }
            ret = s.toString();
        }
        return ret;
    }

    public void setItemDisplay(String packageId, boolean display) {
        synchronized ("dblock") {
            if (dao != null) {
                org.greenrobot.greendao.database.Database db = dao.getDatabase();
                db.beginTransaction();
                try {
                    // Only the first matching row is changed, and the display argument is stored
                    // in its active flag.
                    List<LockscreenItem> lockscreenList = dao.queryBuilder().where(LockscreenTableDao.Properties.PackageName.like(packageId)).limit(1).list();
                    for (LockscreenItem item : lockscreenList) {
                        item.setActive(display);

                        saveItem(item);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {

                } finally {
                    db.endTransaction();
                }
            }
        }
    }


    /**
     * Has no null check on dao; both callers reach it only after checking dao. Its transaction
     * nests inside the caller's open one.
     */
    private void saveItem(LockscreenItem item) {
        /* Function will be thread safe */
        synchronized ("dblock") {
            org.greenrobot.greendao.database.Database db = dao.getDatabase();
            db.beginTransaction();
            try {
                dao.update(item);
                db.setTransactionSuccessful();
            } catch (Exception e) {

            } finally {
                db.endTransaction();
            }
        }
    }

    public boolean markLockscreenOpened(Context context) {
        synchronized ("dblock") {
            if (dao != null) {
                // Looks up the DAO again from the session and detaches cached entities, so the
                // reads below see rows written elsewhere.
                dao = moo.locker.core.AppConfig.getDaoSession(context).getLockscreenTableDao();
                dao.detachAll();


                org.greenrobot.greendao.database.Database db = dao.getDatabase();
                db.beginTransaction();
                try {

                    if(preferences == null) preferences = new PrefsStore(context);
                    List<LockscreenItem> lockscreenList = null;
                    // For each priority from 1 down to 0, prefers an active displayed row and then
                    // any active row. With no priority-1 rows and a displayed priority-0 row X, X
                    // is chosen.
                    if(preferences.getBoolean("allow_permission", false)) {
                        for (int priority = 1; priority >= 0; priority--) {
                            lockscreenList = dao.queryBuilder().where(LockscreenTableDao.Properties.Active.eq(true), LockscreenTableDao.Properties.Display.eq(true), LockscreenTableDao.Properties.Priority.eq(priority)).limit(1).list();
                            if (lockscreenList.size() > 0)
                                break;
                            lockscreenList = dao.queryBuilder().where(LockscreenTableDao.Properties.Active.eq(true), LockscreenTableDao.Properties.Priority.eq(priority)).limit(1).list();
                            if (lockscreenList.size() > 0)
                                break;
                        }
                    }else{
                        lockscreenList = dao.queryBuilder().where(LockscreenTableDao.Properties.Active.eq(true), LockscreenTableDao.Properties.Display.eq(true)).orderDesc(LockscreenTableDao.Properties.Priority).limit(1).list();
                    }


                    Logger.d("item:lockscreenList.size():" + lockscreenList.size());
                    // If nothing matched, falls back to the highest-priority active row.
                    if (lockscreenList.size() == 0)
                        lockscreenList = dao.queryBuilder().where(LockscreenTableDao.Properties.Active.eq(true)).orderDesc(LockscreenTableDao.Properties.Priority).limit(1).list();
                    for (LockscreenItem item : lockscreenList) {
                        // Returns true only when the chosen row belongs to the current package,
                        // and marks that row as displayed.
                        if (item.getPackageName().equals(AppUtils.getPackageName(context))) {
                            Logger.d("item:verifyOpenLockscreen:" + item.getPackageName());
                            item.setDisplay(true);

                            saveItem(item);

                            dumpItems();
                            db.setTransactionSuccessful();
                            // The finally block still ends the transaction after this early
                            // return.
                            return true;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {

                } finally {
                    db.endTransaction();
                }
            }
            // Reached only on the false path, since the true path returns from inside the try.
            dumpItems();
        }
        return false;
    }

}
