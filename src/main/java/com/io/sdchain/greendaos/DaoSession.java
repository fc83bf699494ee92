/*
 * Holds one DAO per entity type for a single session, built from the configs that DaoMaster
 * registered. Each config is cloned and given this session's identity scope before its DAO is
 * created and registered by entity class.
 */
package com.io.sdchain.greendaos;

import com.io.sdchain.net.model.BiologyInfo;
import com.io.sdchain.net.model.LocalOrderBean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig biologyInfoDaoConfig;
    private final DaoConfig localOrderBeanDaoConfig;

    private final BiologyInfoDao biologyInfoDao;
    private final LocalOrderBeanDao localOrderBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity cache apart from the master's shared config and
        // from other sessions.
        biologyInfoDaoConfig = daoConfigMap.get(BiologyInfoDao.class).clone();
        biologyInfoDaoConfig.initIdentityScope(type);

        localOrderBeanDaoConfig = daoConfigMap.get(LocalOrderBeanDao.class).clone();
        localOrderBeanDaoConfig.initIdentityScope(type);

        biologyInfoDao = new BiologyInfoDao(biologyInfoDaoConfig, this);
        localOrderBeanDao = new LocalOrderBeanDao(localOrderBeanDaoConfig, this);

        // Registering by entity class lets the session's generic methods find the right DAO for a
        // given object.
        registerDao(BiologyInfo.class, biologyInfoDao);
        registerDao(LocalOrderBean.class, localOrderBeanDao);
    }

    public BiologyInfoDao getBiologyInfoDao() {
        return biologyInfoDao;
    }

    public LocalOrderBeanDao getLocalOrderBeanDao() {
        return localOrderBeanDao;
    }

}
