/*
 * Tests for the search page opened from the home page's top menu, covering its suggestions, its
 * result tabs and what each result opens. openSearch stores a session, opens the popup menu and
 * taps its search entry. type focuses the FloatingSearchView and sets its text, which produces
 * suggestions, and search also sends Enter to run the query. results switches the ViewPager to a
 * tab and returns the list of the child fragment whose "type" argument equals that tab index.
 */
package com.zalvafen.ahgbjyv2.fragment;

import static com.zalvafen.ahgbjyv2.widget.DownLoadDialogTest.row;
import static com.zalvafen.ahgbjyv2.widget.DownLoadDialogTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.fragment.course.WeikeListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

    /** Home's top menu → 搜索. */
    static MainActivity openSearch() throws Exception {
        storeSession();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(activity, NMainPage.class) != null);
        shown(activity, NMainPage.class).getView().findViewById(R.mipmap.menu_icon).performClick();
        // The menu shows as a popup window, so its content is reached through the application
        // shadow's latest popup and not through the activity's views.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "搜索");
        await(() -> shown(activity, SearchFragment.class) != null);
        return activity;
    }

    static FloatingSearchView box(MainActivity activity) {
        return shown(activity, SearchFragment.class).getView().findViewById(R.id.floating_search_view);
    }

    static void type(MainActivity activity, String text) {
        box(activity).setSearchFocused(true);
        ((EditText) box(activity).findViewById(com.arlib.floatingsearchview.R.id.search_bar_text)).setText(text);
    }

    static void search(MainActivity activity, String text) {
        type(activity, text);
        // Only an ACTION_DOWN Enter event is dispatched, and that is what submits the query here.
        box(activity).findViewById(com.arlib.floatingsearchview.R.id.search_bar_text).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The result list of the tab at this position. */
    static RecyclerView results(MainActivity activity, int tab) {
        ViewPager pager = shown(activity, SearchFragment.class).getView().findViewById(R.id.contentViewPager);
        // Setting the current item first lets the pager create that tab's fragment. Fragments that
        // have no view yet are skipped, and the method returns null when no created fragment
        // matches.
        pager.setCurrentItem(tab);
        for (android.support.v4.app.Fragment f : shown(activity, SearchFragment.class).getChildFragmentManager().getFragments())
            if (f.getView() != null && f.getArguments().getInt("type") == tab) return f.getView().findViewById(R.id.recyclerView);
        return null;
    }

    @Test
    public void suggestionFromHomeSearchOpensTheChosenCourse() throws Exception {
        MainActivity activity = openSearch();
        type(activity, "微课");
        RecyclerView suggestions = box(activity).findViewById(com.arlib.floatingsearchview.R.id.suggestions_list);
        // Two suggestions are expected for this text. Picking one runs the search, and the
        // matching course row in tab 0 opens WeikeListFragment with cid c4.
        await(() -> suggestions.getAdapter().getItemCount() == 2);
        row(suggestions, "党史学习微课：红船精神").performClick();
        await(() -> row(results(activity, 0), "党史学习微课：红船精神") != null);
        row(results(activity, 0), "党史学习微课：红船精神").performClick();
        await(() -> shown(activity, WeikeListFragment.class) != null);
        assertEquals("c4", shown(activity, WeikeListFragment.class).getArguments().getString("cid"));
    }

    @Test
    public void resultsOfEveryTabOpenTheirPagesAndANewSearchWithoutHitsEmptiesThem() throws Exception {
        MainActivity activity = openSearch();
        search(activity, "培训");
        // Each call to results switches the pager, so the tabs are awaited in the order 0, 2, 1. A
        // tab 1 row opens a web page and a tab 0 row opens a thematic class detail. Pressing back
        // returns to the search page with its results kept.
        await(() -> row(results(activity, 0), "处级干部任职培训班") != null);
        await(() -> row(results(activity, 2), "全省干部教育培训工作会议召开") != null);
        await(() -> row(results(activity, 1), "关于开展2024年度干部网络培训的通知") != null);
        row(results(activity, 1), "关于开展2024年度干部网络培训的通知").performClick();
        await(() -> shown(activity, WebViewFragment.class) != null);
        assertTrue(shown(activity, WebViewFragment.class).getArguments().getString("url").endsWith("/api/page/ueDetail.do?type=1&id=n1"));
        activity.onBackPressed();

        await(() -> shown(activity, SearchFragment.class) != null);
        row(results(activity, 0), "处级干部任职培训班").performClick();
        await(() -> shown(activity, ThematicClassDetailFragment.class) != null);
        assertEquals("t3", shown(activity, ThematicClassDetailFragment.class).getArguments().getString("id"));
        activity.onBackPressed();

        await(() -> shown(activity, SearchFragment.class) != null);
        // A search with no hits must empty tabs 0 and 1 rather than keep the earlier rows.
        search(activity, "不存在的内容");
        await(() -> results(activity, 0).getAdapter().getItemCount() == 0 && results(activity, 1).getAdapter().getItemCount() == 0);
    }
}
