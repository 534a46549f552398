/*
 * Sends push broadcasts through the Robolectric application and then reads NotificationService's
 * notification table. Only the feedback of type 5, a shown notification, is stored, as one row of
 * msg id, title, content and activity. Plain pushes, one with custom content that isn't JSON, and
 * feedback types 1–6 other than 5 must add nothing and not throw. Delivery happens only when the
 * main looper is idled, so the query comes after idle().
 */
package com.zalvafen.ahgbjyv2.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push broadcasts, as the push service (stubs/com/tencent/android/tpush) hands them to MessageReceiver. */
@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {

    /**
     * One action carries every feedback kind; only the "type" extra tells them apart.
     */
    private static final String FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

    @Test
    public void aShownNotificationIsSavedAndOtherPushesAreOnlyLogged() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(FEEDBACK).putExtra("type", 5).putExtra("msgId", 77L)
                .putExtra("title", "学习提醒").putExtra("content", "本周学习任务已发布").putExtra("activity", "com.zalvafen.ahgbjyv2.activity.MainActivity"));
        app.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
                .putExtra("title", "t").putExtra("content", "c").putExtra("customContent", "{\"key\":\"v\"}"));
        // Custom content that isn't JSON must be handled without an exception or a stored row.
        app.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").putExtra("customContent", "not json"));
        for (int type = 1; type <= 6; type++) {
            // type % 2 gives errorCode 1 for types 1 and 3 and 0 for 2, 4 and 6, so both outcomes
            // are sent.
            if (type != 5) app.sendBroadcast(new Intent(FEEDBACK).putExtra("type", type).putExtra("errorCode", type % 2).putExtra("tagName", "t"));
        }
        // sendBroadcast only queues the deliveries; this runs them all before the table is read.
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = NotificationService.getInstance(app).getReadableDatabase()
                .rawQuery("select msg_id, title, content, activity from notification", null);
        // Exactly one row: the shown notification and nothing from the other eight broadcasts.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(77L, c.getLong(0));
        assertEquals("学习提醒", c.getString(1));
        assertEquals("本周学习任务已发布", c.getString(2));
        assertEquals("com.zalvafen.ahgbjyv2.activity.MainActivity", c.getString(3));
        c.close();
    }
}
