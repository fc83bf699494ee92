package com.io.sdchain.greendaos;

import com.io.sdchain.net.model.BiologyInfo;
import com.io.sdchain.net.model.LocalOrderBean;

import java.util.Map;

/**
 * Holds one DAO per entity, each built from its own config taken from the shared map.
 */
public class DaoSession extends org.greenrobot.a.c_2 {

    private final org.greenrobot.a.c.a_2 biologyInfoDaoConfig;
    private final org.greenrobot.a.c.a_2 localOrderBeanDaoConfig;

    private final BiologyInfoDao biologyInfoDao;
    private final LocalOrderBeanDao localOrderBeanDao;

    public DaoSession(org.greenrobot.a.a.a_2 db, org.greenrobot.a.b.d_2 type, Map<Class<? extends org.greenrobot.a.a_2<?, ?>>, org.greenrobot.a.c.a_2> daoConfigMap) {
        super(db);

        // daoConfigMap.get returns null for a DAO class missing from the map, and the chained call
        // then throws NullPointerException. Every entity DAO must be present in the map.
        biologyInfoDaoConfig = daoConfigMap.get(BiologyInfoDao.class).a();
        biologyInfoDaoConfig.a(type);

        localOrderBeanDaoConfig = daoConfigMap.get(LocalOrderBeanDao.class).a();
        localOrderBeanDaoConfig.a(type);

        // The configs are assigned above before the DAOs are built from them.
        biologyInfoDao = new BiologyInfoDao(biologyInfoDaoConfig, this);
        localOrderBeanDao = new LocalOrderBeanDao(localOrderBeanDaoConfig, this);

        a(BiologyInfo.class, biologyInfoDao);
        a(LocalOrderBean.class, localOrderBeanDao);
    }

    public BiologyInfoDao getBiologyInfoDao() {
        return biologyInfoDao;
    }

    public LocalOrderBeanDao getLocalOrderBeanDao() {
        return localOrderBeanDao;
    }

}
