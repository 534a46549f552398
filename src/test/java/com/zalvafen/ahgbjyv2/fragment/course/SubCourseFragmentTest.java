/*
 * Checks the share code of a course. The course page's share button fills the clipboard with a
 * text. Read the way the home page reads pasted codes, that text yields the course name in
 * brackets and the course id. share and read are public so that WeikeListFragmentTest can check
 * its own share code the same way.
 */
package com.zalvafen.ahgbjyv2.fragment.course;

import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.inDialog;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.main;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.open;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.page;
import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.Base64;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.utils.GzipUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SubCourseFragmentTest extends AppTest {

    @Before
    public void setUpMedia() throws Exception {
        LearnCourseFragmentTest.prepareHost();
    }

    /** The clipboard's text after 去分享 and 关闭 of the share dialogs. */
    public static String share() {
        // Two dialogs follow the share button: 去分享 in the first copies the code, and 关闭 closes the
        // second. The clipboard is read only after both.
        inDialog("去分享").performClick();
        inDialog("关闭").performClick();
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** "[name] id" as the home page reads a pasted share code, or null where it ignores the text. */
    public static String read(String text) {
        int end = text.indexOf("]");
        // Returns null when the fixed prefix is missing or when no "]" follows it, in which case
        // indexOf gives -1.
        if (!text.startsWith("复制口令打开安徽干部教育在线app可查看") || end <= 1) return null;
        String code = text.substring(end + 1);
        // The text after "]" goes through GzipUtils.uncompress and the result is Base64-decoded to
        // the id. For example, the prefix plus "[数字政府建设导论]" plus the code reads as "[数字政府建设导论]
        // c5".
        return text.substring(0, end + 1).replace("复制口令打开安徽干部教育在线app可查看", "") + " " + new String(Base64.decode(GzipUtils.uncompress(code), Base64.DEFAULT));
    }

    @Test
    public void theShareCodeCarriesTheCourseId() throws Exception {
        LearnCourseFragment f = open(main(), "c5");
        page(f, SubCourseFragment.class).getView().findViewById(R.id.sharebtn).performClick();
        String text = share();
        assertEquals("[数字政府建设导论] c5", read(text));
        // The same text is kept in AppClient.SHAREINFO.
        assertEquals(text, AppClient.SHAREINFO);
    }
}
