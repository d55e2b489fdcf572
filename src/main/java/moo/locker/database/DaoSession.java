package moo.locker.database;

import java.util.Map;

/**
 * Every DAO class must have an entry in daoConfigMap; a missing entry makes get return null, and
 * the constructor then throws NullPointerException.
 */
public class DaoSession extends org.b.a.c_2 {
    private final org.b.a.c.a_2 appDaoConfig;
    private final org.b.a.c.a_2 historyDaoConfig;
    private final org.b.a.c.a_2 lockscreenDaoConfig;
    private final org.b.a.c.a_2 searchDaoConfig;
    private final org.b.a.c.a_2 sharedDaoConfig;
    private final AppTableDao appTableDao;
    private final HistoryTableDao historyTableDao;
    private final LockscreenTableDao lockscreenTableDao;
    private final SearchTableDao searchTableDao;
    private final SharedTableDao sharedTableDao;

    public DaoSession(org.b.a.a.a_2 db, org.b.a.b.d identityScopeType,
                      Map<Class<? extends org.b.a.a_2<?, ?>>, org.b.a.c.a_2>
                              daoConfigMap) {
        super(db);

        appDaoConfig = daoConfigMap.get(AppTableDao.class).a();
        appDaoConfig.a(identityScopeType);

        historyDaoConfig = daoConfigMap.get(HistoryTableDao.class).a();
        historyDaoConfig.a(identityScopeType);

        lockscreenDaoConfig = daoConfigMap.get(LockscreenTableDao.class).a();
        lockscreenDaoConfig.a(identityScopeType);

        searchDaoConfig = daoConfigMap.get(SearchTableDao.class).a();
        searchDaoConfig.a(identityScopeType);

        sharedDaoConfig = daoConfigMap.get(SharedTableDao.class).a();
        sharedDaoConfig.a(identityScopeType);

        // The DAOs are built only after every config has been given the identity scope type, and
        // each DAO is handed this session.
        appTableDao = new AppTableDao(appDaoConfig, this);
        historyTableDao = new HistoryTableDao(historyDaoConfig, this);
        lockscreenTableDao = new LockscreenTableDao(lockscreenDaoConfig, this);
        searchTableDao = new SearchTableDao(searchDaoConfig, this);
        sharedTableDao = new SharedTableDao(sharedDaoConfig, this);

        // Each entity class is paired with the DAO built for it above; when a table is added, it
        // needs a config, a DAO field, a getter and one pair here.
        a(AppEntity.class, appTableDao);
        a(HistoryRecord.class, historyTableDao);
        a(LockscreenItem.class, lockscreenTableDao);
        a(SearchRecord.class, searchTableDao);
        a(SharedRecord.class, sharedTableDao);
    }

    public AppTableDao getAppTableDao() {
        return appTableDao;
    }

    public HistoryTableDao getHistoryTableDao() {
        return historyTableDao;
    }

    public LockscreenTableDao getLockscreenTableDao() {
        return lockscreenTableDao;
    }

    public SearchTableDao getSearchTableDao() {
        return searchTableDao;
    }

    public SharedTableDao getSharedTableDao() {
        return sharedTableDao;
    }

}
