/*
 * Holds the UserInfosDao for one session, built from a private copy of the configuration that
 * DaoMaster registered, so the identity-scope entity cache belongs to this session alone.
 */
package cn.solrafen.application.rongim.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO 会话, 持有各实体的 DAO
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig userInfosDaoConfig;
    private final UserInfosDao userInfosDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloning keeps the cache set up below from being shared with other sessions made by the
        // same DaoMaster; the lookup relies on DaoMaster having registered UserInfosDao.
        userInfosDaoConfig = daoConfigMap.get(UserInfosDao.class).clone();
        userInfosDaoConfig.initIdentityScope(type);
        userInfosDao = new UserInfosDao(userInfosDaoConfig, this);
        registerDao(UserInfos.class, userInfosDao);
    }

    public void clear() {
        userInfosDaoConfig.getIdentityScope().clear();
    }

    public UserInfosDao getUserInfosDao() {
        return userInfosDao;
    }
}
