package moo.locker.database;

import java.util.Map;

/**
 * Every DAO class must have an entry in daoConfigMap; a missing entry makes get return null, and
 * the constructor then throws NullPointerException.
 */
public class DaoSession extends org.greenrobot.greendao.AbstractDaoSession {
    private final org.greenrobot.greendao.internal.DaoConfig appDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig historyDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig lockscreenDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig searchDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig sharedDaoConfig;
    private final AppTableDao appTableDao;
    private final HistoryTableDao historyTableDao;
    private final LockscreenTableDao lockscreenTableDao;
    private final SearchTableDao searchTableDao;
    private final SharedTableDao sharedTableDao;

    public DaoSession(org.greenrobot.greendao.database.Database db, org.greenrobot.greendao.identityscope.IdentityScopeType identityScopeType,
                      Map<Class<? extends org.greenrobot.greendao.AbstractDao<?, ?>>, org.greenrobot.greendao.internal.DaoConfig>
                              daoConfigMap) {
        super(db);

        appDaoConfig = daoConfigMap.get(AppTableDao.class).clone();
        appDaoConfig.initIdentityScope(identityScopeType);

        historyDaoConfig = daoConfigMap.get(HistoryTableDao.class).clone();
        historyDaoConfig.initIdentityScope(identityScopeType);

        lockscreenDaoConfig = daoConfigMap.get(LockscreenTableDao.class).clone();
        lockscreenDaoConfig.initIdentityScope(identityScopeType);

        searchDaoConfig = daoConfigMap.get(SearchTableDao.class).clone();
        searchDaoConfig.initIdentityScope(identityScopeType);

        sharedDaoConfig = daoConfigMap.get(SharedTableDao.class).clone();
        sharedDaoConfig.initIdentityScope(identityScopeType);

        // The DAOs are built only after every config has been given the identity scope type, and
        // each DAO is handed this session.
        appTableDao = new AppTableDao(appDaoConfig, this);
        historyTableDao = new HistoryTableDao(historyDaoConfig, this);
        lockscreenTableDao = new LockscreenTableDao(lockscreenDaoConfig, this);
        searchTableDao = new SearchTableDao(searchDaoConfig, this);
        sharedTableDao = new SharedTableDao(sharedDaoConfig, this);

        // Each entity class is paired with the DAO built for it above; when a table is added, it
        // needs a config, a DAO field, a getter and one pair here.
        registerDao(AppEntity.class, appTableDao);
        registerDao(HistoryRecord.class, historyTableDao);
        registerDao(LockscreenItem.class, lockscreenTableDao);
        registerDao(SearchRecord.class, searchTableDao);
        registerDao(SharedRecord.class, sharedTableDao);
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
