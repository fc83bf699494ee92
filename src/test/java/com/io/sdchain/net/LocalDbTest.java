/*
 * Exercises the greenDAO layer under Robolectric, through DatabaseManager's shared DaoSession and
 * LocalOrderBeanManager's static calls. Each test keys its rows by the per-run user, so rows left
 * by other tests in the same process do not change the counts it asserts.
 */
package com.io.sdchain.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.io.sdchain.greendaos.BiologyInfoDao;
import com.io.sdchain.greendaos.DaoSession;
import com.io.sdchain.greendaos.DatabaseManager;
import com.io.sdchain.greendaos.LocalOrderBeanManager;
import com.io.sdchain.net.model.BiologyInfo;
import com.io.sdchain.net.model.LocalOrderBean;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The greenDAO layer on the app's "local-db": BiologyInfo rows as the security screens use them,
 * and LocalOrderBeanManager's save / exists / query / delete.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDbTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // Unique per run, because DatabaseManager keeps its database for the whole process.
    private final String user = "user-" + System.nanoTime();

    @Test
    public void biologyInfoRowsAreStoredAndFound() {
        DaoSession session = DatabaseManager.getInstance(app).getDaoSession();
        // The session's raw SQLite file is the one named local-db.
        assertTrue(((SQLiteDatabase) session.getDatabase().getRawDatabase()).getPath().endsWith("local-db"));
        BiologyInfoDao dao = session.getBiologyInfoDao();

        // Arguments are id, type, token, time and psdinfo; a null id lets greenDAO assign one on
        // insert, which the getId check below relies on.
        dao.insert(new BiologyInfo(null, "2", user, 1000L, "gesture-hash"));
        dao.insert(new BiologyInfo(null, "1", user, 2000L, null));

        List<BiologyInfo> gestures = dao.queryBuilder().where(BiologyInfoDao.Properties.Token.eq(user))
                .where(BiologyInfoDao.Properties.Type.eq("2")).build().list();
        assertEquals(1, gestures.size());
        assertNotNull(gestures.get(0).getId());
        assertEquals("gesture-hash", gestures.get(0).getPsdinfo());
        assertEquals(Long.valueOf(1000L), gestures.get(0).getTime());

        // The delete runs as SQL on the matching rows without detaching any cached entities.
        dao.queryBuilder().where(BiologyInfoDao.Properties.Token.eq(user))
                .where(BiologyInfoDao.Properties.Type.eq("2")).buildDelete().executeDeleteWithoutDetachingEntities();
        // Only the type "1" row of this user is left.
        assertEquals(1, dao.queryBuilder().where(BiologyInfoDao.Properties.Token.eq(user)).build().list().size());
    }

    @Test
    public void localOrdersAreSavedOnceFoundAndDeleted() {
        LocalOrderBeanManager.save(new LocalOrderBean(null, user, "17", 123L), app);
        LocalOrderBeanManager.save(new LocalOrderBean(null, user, "17", 456L), app);
        LocalOrderBeanManager.save(new LocalOrderBean(null, user, "18", 789L), app);

        // exists matches on both the user and the sequence, so 17 is found and 19 is not.
        assertTrue(LocalOrderBeanManager.exists(user, "17", app));
        assertFalse(LocalOrderBeanManager.exists(user, "19", app));
        // The second save of sequence 17 was skipped, so query finds the single first row.
        assertEquals(Long.valueOf(123L), LocalOrderBeanManager.query(user, "17", app).getAddTime());

        // Deleting sequence 17 leaves this user's sequence 18 row in place.
        LocalOrderBeanManager.delete(user, "17", app);
        assertFalse(LocalOrderBeanManager.exists(user, "17", app));
        assertNull(LocalOrderBeanManager.query(user, "17", app));
        assertTrue(LocalOrderBeanManager.exists(user, "18", app));
    }
}
