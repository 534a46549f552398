/*
 * Opens the messages screen from the home page's top menu and checks the two listed messages: the
 * first row's title, the second row's sender and time, and a count of two.
 */
package com.zalvafen.ahgbjyv2.fragment.personal;

import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.home;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.row;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest extends AppTest {

    @Test
    public void topMenuMessagesListTheUsersMessages() throws Exception {
        MainActivity a = home();
        a.findViewById(R.mipmap.menu_icon).performClick();
        ((LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so MessageActivity is built from it by hand
        // to inspect its list.
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        RecyclerView list = messages.findViewById(R.id.recyclerView);
        assertEquals("工单回复", text(row(list, 0), R.id.title));
        assertEquals("系统通知", text(row(list, 1), R.id.senduser));
        assertEquals("2024-06-01 09:00:00", text(row(list, 1), R.id.msgdate));
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
