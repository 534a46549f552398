/*
 * Covers the notice list opened from the home page's more link, the scrolling notice line and the
 * NewsDetailFragment feeds. Each test opens a page inside a home activity, reads rows with
 * NMainPageTest's helpers, and checks that a tap loads the item's noticedetail.do page in
 * WebViewFragment. loadMoreFails is shared by the notice list and the dynamic feed. A failed
 * load-more must close the loading dialog and leave the page counter at 1, so the next pull asks
 * for the same page again.
 */
package com.zalvafen.ahgbjyv2.fragment;

import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.dialogWith;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.home;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.pageUrl;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.row;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.text;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.stx.xmarqueeview.XMarqueeView;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.network.AppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppTest {

    @Test
    public void moreListsTheNoticesAndOneOpensItsPage() throws Exception {
        final MainActivity a = home();
        view(a, R.id.newsmore).performClick();
        await(() -> shown(a, NewsFragment.class) != null);
        RecyclerView list = shown(a, NewsFragment.class).getView().findViewById(R.id.recyclerView);
        assertEquals("平台系统维护公告", text(row(list, 0), R.id.notice_title));
        assertEquals("2024-03-01", text(row(list, 1), R.id.notice_date));
        // Two notices in all, so the list shows no more than the first page.
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, 0).itemView.performClick();
        await(() -> shown(a, WebViewFragment.class) != null);
        // The first listed notice is n2; the id is carried into the detail address.
        assertEquals(AppClient.HOST + "/api/noticedetail.do?id=n2", pageUrl(shown(a, WebViewFragment.class)));
    }

    @Test
    public void pullingUpPastTheLastNoticeSaysAllAreShown() throws Exception {
        final MainActivity a = home();
        view(a, R.id.newsmore).performClick();
        await(() -> shown(a, NewsFragment.class) != null);
        RecyclerView list = shown(a, NewsFragment.class).getView().findViewById(R.id.recyclerView);
        // Waits for the second row so both notices are loaded before asking for more.
        row(list, 1);
        ((RefreshLayout) shown(a, NewsFragment.class).getView().findViewById(R.id.refreshLayout)).autoLoadMore();
        // With only two notices, load-more finds nothing new and shows the all-shown toast instead
        // of adding rows.
        await(() -> ShadowToast.showedToast("已显示所有公告"));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void scrollingLineOpensItsNotice() throws Exception {
        final MainActivity a = home();
        final XMarqueeView marquee = (XMarqueeView) view(a, R.id.upview2);
        await(() -> marquee.getChildCount() == 2);
        // The second marquee line opens notice n1.
        marquee.getChildAt(1).performClick();
        await(() -> shown(a, WebViewFragment.class) != null);
        assertEquals(AppClient.HOST + "/api/noticedetail.do?id=n1", pageUrl(shown(a, WebViewFragment.class)));
    }

    @Test
    public void newsDetailListsItsFeedAndOpensAnItem() throws Exception {
        final MainActivity a = home();
        // newInstance takes the feed type; type 1 has two items, and type 2 has one, as the next
        // test shows.
        a.startFragment(NewsDetailFragment.newInstance(1));
        await(() -> shown(a, NewsDetailFragment.class) != null);
        RecyclerView list = shown(a, NewsDetailFragment.class).getView().findViewById(R.id.recyclerView);
        assertEquals("网络学院新上线一批微课", text(row(list, 0), R.id.notice_title));
        assertEquals("全省干部教育培训工作会议召开", text(row(list, 1), R.id.notice_title));
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, 0).itemView.performClick();
        await(() -> shown(a, WebViewFragment.class) != null);
        assertEquals(AppClient.HOST + "/api/noticedetail.do?id=n5", pageUrl(shown(a, WebViewFragment.class)));
    }

    @Test
    public void newsDetailTabsShownAtOnceKeepTheirOwnFeeds() throws Exception {
        final MainActivity a = home();
        Fragment dynamics = NewsDetailFragment.newInstance(1), articles = NewsDetailFragment.newInstance(2);
        // Both feeds are added to the same container and committed at once with commitNow, so
        // their loads overlap. Each list must keep its own rows, 2 and 1, and must not take the
        // other's.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dynamics).add(android.R.id.content, articles).commitNow();
        RecyclerView first = dynamics.getView().findViewById(R.id.recyclerView), second = articles.getView().findViewById(R.id.recyclerView);
        await(() -> first.getAdapter().getItemCount() == 2 && second.getAdapter().getItemCount() == 1);
        assertEquals("网络学院新上线一批微课", text(row(first, 0), R.id.notice_title));
        assertEquals("二十大精神学习辅导文章", text(row(second, 0), R.id.notice_title));
    }

    @Test
    public void failedLoadMoreClosesTheDialogAndAsksForThatPageAgain() throws Exception {
        final MainActivity a = home();
        view(a, R.id.newsmore).performClick();
        await(() -> shown(a, NewsFragment.class) != null);
        // Same check for both pages; only the path of their list request differs.
        loadMoreFails(shown(a, NewsFragment.class), "/api/noticelist.do");
        a.startFragment(NewsDetailFragment.newInstance(1));
        await(() -> shown(a, NewsDetailFragment.class) != null);
        loadMoreFails(shown(a, NewsDetailFragment.class), "/api/dynamicList.do");
    }

    /**
     * Expects page one already loaded with two rows; row(list, 1) waits for that before anything
     * else.
     */
    static void loadMoreFails(Fragment f, String path) throws Exception {
        RecyclerView list = f.getView().findViewById(R.id.recyclerView);
        row(list, 1);
        RefreshLayout refresh = f.getView().findViewById(R.id.refreshLayout);
        // By its name, failNext makes the next request to path answer 500.
        PlatformServer.failNext(path, 500);
        assertTrue(refresh.autoLoadMore());
        // Reads the private int field page. A value of 1 means the failed request did not advance
        // the counter, and the loading dialog must be gone too.
        await(() -> dialogWith("正在加载...") == null && (int) ReflectionHelpers.getField(f, "page") == 1);
        // Cleared so the toast check below sees only toasts from the retry.
        ShadowToast.reset();
        assertTrue(refresh.autoLoadMore());
        // The retry finds no further notices and toasts. The count staying 2 shows the failed
        // attempt added nothing and the retry duplicated nothing.
        await(() -> ShadowToast.showedToast("已显示所有公告"));
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
