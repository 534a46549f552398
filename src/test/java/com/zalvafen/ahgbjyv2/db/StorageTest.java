/*
 * Checks the two local stores. SQLiteDB holds the signed-in user and study-time traces, and
 * LitePal, reached through LocalDB, holds play positions per course. User data is checked through
 * AppClient's static fields, and traces through getUploadList.
 */
package com.zalvafen.ahgbjyv2.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvafen.ahgbjyv2.network.AppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void userInfoIsReadBack() {
        SQLiteDB db = new SQLiteDB(RuntimeEnvironment.getApplication());
        // Two users are written and loadUserFromDB must bring back the second; UID is cleared
        // first so a value left by another test cannot pass.
        db.updateUserInfo("uuid-1", "u1", "org-1", "张三", "zhangsan");
        db.updateUserInfo("uuid-2", "u2", "org-2", "李四", "lisi");
        AppClient.UID = null;
        db.loadUserFromDB();
        assertEquals("u2", AppClient.UID);
        assertEquals("uuid-2", AppClient.APPUUID);
        assertEquals("李四", AppClient.RealName);
        assertEquals("org-2", AppClient.OORGANID);
        assertEquals("lisi", AppClient.USERACCOUNT);
    }

    @Test
    public void stoppedTraceIsListedForUploadUntilUploaded() throws Exception {
        SQLiteDB db = new SQLiteDB(RuntimeEnvironment.getApplication());
        db.startTrace("t1", "c1", "cc1");
        // Sleeping 20 ms makes the stopped trace's cost at least 20, as asserted below.
        Thread.sleep(20);
        db.stopTrace("t1");
        // Stop calls with a null id still leave exactly one entry in the upload list.
        db.stopTrace(null);
        db.stopTracefortest(null);
        List<Map<String, String>> list = db.getUploadList();
        assertEquals(1, list.size());
        assertEquals("cc1", list.get(0).get("ccid"));
        assertTrue(Long.parseLong(list.get(0).get("cost")) >= 20);
        // uploadOK removes the trace, so the next list is empty.
        db.uploadOK("t1");
        assertTrue(db.getUploadList().isEmpty());
    }

    @Test
    public void savedPlayPositionIsFoundAgain() {
        LitePal.initialize(RuntimeEnvironment.getApplication());
        AppClient.UID = "u1";
        // Saving twice for one course keeps a single row: the later value 5678 is read back, only
        // one PlayProgress row exists, and an unknown course reads as 0.
        LocalDB.saveOrUpdatePlayProgress("cc9", 1234);
        LocalDB.saveOrUpdatePlayProgress("cc9", 5678);
        assertEquals(5678, LocalDB.getPlayProgress("cc9"));
        assertEquals(1, LitePal.findAll(PlayProgress.class).size());
        assertEquals(0, LocalDB.getPlayProgress("none"));
    }
}
