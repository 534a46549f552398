/*
 * Drives the home screen into the forum through the third row of its main list. It checks that the
 * forum builds one tab and one web page for each region the server returns, and that each page
 * loads that region's post-list URL. It also checks that a failed region request still ends with
 * the forum shown and its loading dialog closed. Both tests start from home() and follow the same
 * click path. The failing test arms PlatformServer before the click, so the region request made on
 * opening the forum is the one that fails.
 */
package com.zalvafen.ahgbjyv2.fragment;

import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.dialogWith;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.home;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.pageUrl;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.row;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.view;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.withText;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.network.AppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.PlatformServer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumRegionsTest extends AppTest {

    @Test
    public void forumShowsOneTabAndWebPagePerRegion() throws Exception {
        final MainActivity a = home();
        // Row 2 of the home list is the entry that leads to ForumFragment, so the test waits for
        // that fragment before looking inside it.
        row((RecyclerView) view(a, R.id.recyclerView), 2).itemView.performClick();
        await(() -> shown(a, ForumFragment.class) != null);
        final ForumFragment forum = shown(a, ForumFragment.class);
        final ViewPager pager = forum.getView().findViewById(R.id.contentViewPager);
        await(() -> pager.getAdapter() != null);
        // Selecting the second tab moves the pager to item 1; the later wait for the second page's
        // view follows this switch.
        withText(forum.getView().findViewById(R.id.tabSegment), "意见建议").performClick();
        await(() -> pager.getCurrentItem() == 1);
        // The fragment's pages field holds one WebViewFragment per region, so the two regions r1
        // and r2 give exactly two pages.
        final List<WebViewFragment> pages = ReflectionHelpers.getField(forum, "pages");
        assertEquals(2, pages.size());
        await(() -> pages.get(1).getView() != null);
        // Both URLs share this prefix and differ only in regionid, so the order of the pages
        // follows the order of the regions.
        String list = AppClient.HOST + "/api/bbs/listpostbyregionid.do?userid=u1001&appcustomeruuid=" + AppClient.APPUUID;
        assertEquals(list + "&regionid=r1&page=1&count=15", pageUrl(pages.get(0)));
        assertEquals(list + "&regionid=r2&page=1&count=15", pageUrl(pages.get(1)));
    }

    @Test
    public void forumWhoseRegionsFailToLoadClosesItsDialog() throws Exception {
        final MainActivity a = home();
        // Armed before the click, so the region request itself fails; the wait ends only when the
        // fragment is shown and no loading dialog remains.
        PlatformServer.failNext("/api/bbs/region.do", 500);
        row((RecyclerView) view(a, R.id.recyclerView), 2).itemView.performClick();
        await(() -> shown(a, ForumFragment.class) != null && dialogWith("正在加载...") == null);
    }
}
