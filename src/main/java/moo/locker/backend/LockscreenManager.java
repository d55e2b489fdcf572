package moo.locker.backend;

import android.content.Context;

import java.util.List;

import moo.locker.core.App;
import moo.locker.core.Logger2;
import moo.locker.database.DaoSession;
import moo.locker.database.LockscreenItem;
import moo.locker.database.LockscreenTableDao;
import moo.locker.receiver.LockscreenReceiver;
import moo.locker.util.AppUtils;
import moo.locker.util.PrefsStore;

public class LockscreenManager {

    private LockscreenTableDao dao;
    private PrefsStore preferences;
    private org.b.a.d.e<LockscreenItem> cachedQuery;

    public LockscreenManager(Context context) {
        DaoSession session = App.getDaoSession(context);
        if (session != null) {
            dao = session.getLockscreenTableDao();
            dao.e();
        }
    }

    public void upsertItem(int priority, Context context) {

        synchronized ("dblock") {
            if (dao != null) {
                List<LockscreenItem> lockscreenList = dao.g().a(LockscreenTableDao.Properties.PackageName.a(AppUtils.getPackageName2(context))).b(LockscreenTableDao.Properties.Priority).a(1).b();
                if (lockscreenList.size() == 0) {
                    LockscreenItem item = new LockscreenItem();
                    item.setPackageName(AppUtils.getPackageName2(context));
                    item.setActive(true);
                    item.setDisplay(false);
                    item.setPriority(priority);
                    dao.b(item);
                    return;
                } else {
                    org.b.a.a.a_2 transaction = dao.j();
                    transaction.a();
                    try {
                        for (LockscreenItem item : lockscreenList) {
                            if (NoticeBackend2.getCachedNotice() != null) {
                                item.setActive(true);
                                item.setPriority(priority);

                                dao.f(item);
                            }
                        }
                        transaction.c();
                    } catch (Exception e) {

                    } finally {
                        transaction.b();
                    }
                }
            }
            dumpItems();
        }
    }


    public void deactivateStale(Context context) {
        synchronized ("dblock") {
            if (dao != null) {

                org.b.a.a.a_2 transaction = dao.j();
                transaction.a();
                try {
                    List<LockscreenItem> lockscreenList = dao.g().a(LockscreenTableDao.Properties.Active.a(true), LockscreenTableDao.Properties.Display.a(true)).b(LockscreenTableDao.Properties.Priority).a(1).b();

                    for (LockscreenItem item : lockscreenList) {
                        if (!AppUtils.isPackageInstalled(item.getPackageName())) {
                            setItemDisplay(item.getPackageName(), false);
                            advanceToNextItem(context);
                            LockscreenReceiver.refresh(App.getContext());
                        }
                    }
                    transaction.c();
                } catch (Exception e) {

                } finally {
                    transaction.b();
                }
            }
        }
    }

    public void advanceToNextItem(Context context) {
        synchronized ("dblock") {
            if (dao != null) {
                /* Function will be thread safe */
                org.b.a.a.a_2 transaction = dao.j();
                transaction.a();
                try {
                    if (cachedQuery == null) {
                        if(preferences == null) preferences = new PrefsStore(context);
                        if(preferences.getBoolean("allow_permission", false)) {
                            for (int priority = 1; priority >= 0; priority--) {
                                cachedQuery = dao.g().a(LockscreenTableDao.Properties.Active.a(true), LockscreenTableDao.Properties.Priority.a(priority)).a();
                                List<LockscreenItem> res = cachedQuery.c();
                                if (res.size() > 0)
                                    break;
                            }
                        }else {
                            cachedQuery = dao.g().a(LockscreenTableDao.Properties.Active.a(true)).b(LockscreenTableDao.Properties.Priority).a();
                        }
                    }

                    List<LockscreenItem> listLockscreenItems = cachedQuery.b().c();
                    // get next item
                    LockscreenItem activeItem = null;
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
                        dao.f(temp);
                    }

                    if (activeItem == null)
                        // if null init with first obj
                        activeItem = listLockscreenItems.get(0);

                    Logger2.i("nextItem:" + activeItem.getPackageName());
                    activeItem.setDisplay(true);

                    dao.f(activeItem);
                    transaction.c();
                } catch (Exception e) {

                } finally {
                    transaction.b();
                }
            }
        }
    }

    public String dumpItems() {
        String ret = "";
        if (dao != null && App.debug) {
            List<LockscreenItem> lockscreenList = dao.g().b(LockscreenTableDao.Properties.Priority).b();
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
                Logger2.i("item:" + item.getPackageName() + ",active:" + item.getActive() + ", display:" + item.getDisplay() + " ,priority:" + item.getPriority());
            }
            ret = s.toString();
        }
        return ret;
    }

    public void setItemDisplay(String packageId, boolean display) {
        synchronized ("dblock") {
            if (dao != null) {
                org.b.a.a.a_2 transaction = dao.j();
                transaction.a();
                try {
                    List<LockscreenItem> lockscreenList = dao.g().a(LockscreenTableDao.Properties.PackageName.a(packageId)).a(1).b();
                    for (LockscreenItem item : lockscreenList) {
                        item.setActive(display);

                        saveItem(item);
                    }
                    transaction.c();
                } catch (Exception e) {

                } finally {
                    transaction.b();
                }
            }
        }
    }


    private void saveItem(LockscreenItem item) {
        /* Function will be thread safe */
        synchronized ("dblock") {
            org.b.a.a.a_2 transaction = dao.j();
            transaction.a();
            try {
                dao.f(item);
                transaction.c();
            } catch (Exception e) {

            } finally {
                transaction.b();
            }
        }
    }

    public boolean markLockscreenOpened(Context context) {
        synchronized ("dblock") {
            if (dao != null) {
                dao = App.getDaoSession(context).getLockscreenTableDao();
                dao.e();


                org.b.a.a.a_2 transaction = dao.j();
                transaction.a();
                try {

                    if(preferences == null) preferences = new PrefsStore(context);
                    List<LockscreenItem> lockscreenList = null;
                    if(preferences.getBoolean("allow_permission", false)) {
                        for (int priority = 1; priority >= 0; priority--) {
                            lockscreenList = dao.g().a(LockscreenTableDao.Properties.Active.a(true), LockscreenTableDao.Properties.Display.a(true), LockscreenTableDao.Properties.Priority.a(priority)).a(1).b();
                            if (lockscreenList.size() > 0)
                                break;
                            lockscreenList = dao.g().a(LockscreenTableDao.Properties.Active.a(true), LockscreenTableDao.Properties.Priority.a(priority)).a(1).b();
                            if (lockscreenList.size() > 0)
                                break;
                        }
                    }else{
                        lockscreenList = dao.g().a(LockscreenTableDao.Properties.Active.a(true), LockscreenTableDao.Properties.Display.a(true)).b(LockscreenTableDao.Properties.Priority).a(1).b();
                    }


                    Logger2.d("item:lockscreenList.size():" + lockscreenList.size());
                    if (lockscreenList.size() == 0)
                        lockscreenList = dao.g().a(LockscreenTableDao.Properties.Active.a(true)).b(LockscreenTableDao.Properties.Priority).a(1).b();
                    for (LockscreenItem item : lockscreenList) {
                        if (item.getPackageName().equals(AppUtils.getPackageName2(context))) {
                            Logger2.d("item:verifyOpenLockscreen:" + item.getPackageName());
                            item.setDisplay(true);

                            saveItem(item);

                            dumpItems();
                            return true;
                        }
                    }
                    transaction.c();
                } catch (Exception e) {

                } finally {
                    transaction.b();
                }
            }
            dumpItems();
        }
        return false;
    }

}
