/*
 * Offers static helpers that look up, add and remove LocalOrderBean rows by a pair of user id and
 * sequence. Each helper reaches the DAO through the singleton's getDao, which takes it from
 * DatabaseManager's shared session.
 */
package com.io.sdchain.greendaos;

import android.content.Context;

import com.io.sdchain.net.model.LocalOrderBean;

import java.util.List;

public class LocalOrderBeanManager {

    private static LocalOrderBeanManager instance;
    public LocalOrderBeanDao localOrderBeanDao;

    public LocalOrderBeanDao getDao(Context context) {
        DatabaseManager dManager = DatabaseManager.getInstance(context);
        DaoSession daoSession = dManager.getDaoSession();
        localOrderBeanDao = daoSession.getLocalOrderBeanDao();
        return localOrderBeanDao;
    }

    public static LocalOrderBeanManager getInstance() {
        if(instance == null) {
            instance = new LocalOrderBeanManager();
        }
        return instance;
    }


    public static boolean exists(String userId,String sequence,Context context) {
        // Chained where calls are combined with AND, so a row must match both userId and sequence.
        List<LocalOrderBean> list = getInstance().getDao(context).queryBuilder()
                .where(LocalOrderBeanDao.Properties.UserId.eq(userId))
                .where(LocalOrderBeanDao.Properties.Sequence.eq(sequence)).build().list();
        if(list == null || list.size() <= 0){
            return false;
        }else{
            return true;
        }
    }

    public static void save(LocalOrderBean lOrderBean,Context context) {
        // Skips the insert when a row with the same userId and sequence already exists, so save
        // adds no duplicate pair.
        if(exists(lOrderBean.getUserId(),lOrderBean.getSequence(),context) == false) {
            getInstance().getDao(context).insert(lOrderBean);
        }
    }

    public static LocalOrderBean query(String userId,String sequence,Context context){
        // unique() returns null when nothing matches and throws if more than one row does.
        return getInstance().getDao(context).queryBuilder()
                .where(LocalOrderBeanDao.Properties.UserId.eq(userId))
                .where(LocalOrderBeanDao.Properties.Sequence.eq(sequence)).build().unique();
    }

    public static void delete(String userId,String sequence,Context context){
        // Deletes through SQL without detaching entities, so objects already cached in the
        // session's identity scope stay there.
        getInstance().getDao(context).queryBuilder().where(LocalOrderBeanDao.Properties.UserId.eq(userId)).where(LocalOrderBeanDao.Properties.Sequence.eq(sequence)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

}
