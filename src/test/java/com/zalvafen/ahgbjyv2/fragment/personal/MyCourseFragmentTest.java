/*
 * Robolectric tests of the personal area's course screen (我的课程), with the helpers clickRow,
 * openPersonal, row and texts taken from PersonalFragmentTest and await, shown and storeSession
 * inherited from AppTest. open() stores a session, starts MainActivity, taps the row and waits for
 * MyCourseFragment. tab(i) then moves the fragment's ViewPager to page i and returns that page's
 * view once its child fragment has one. Each test then checks one page: the compulsory list and a
 * tap on one of its rows, load-more past the last page, the empty elective page, the
 * thematic-class page, and the login prompt for an expired session.
 */
package com.zalvafen.ahgbjyv2.fragment.personal;

import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.clickRow;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.openPersonal;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.row;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.LoginFragment;
import com.zalvafen.ahgbjyv2.fragment.ThematicClassDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyCourseFragmentTest extends AppTest {

    /**
     * Set by open() or by a test that builds MainActivity itself, and read by tab(), so tab() must
     * run after one of them.
     */
    MainActivity activity;

    /** Personal's 我的课程, on the pager's tab i; the tab page's view. */
    View tab(int i) throws Exception {
        // shown gives null when the fragment isn't on screen, and then my.getView() throws, so
        // tab() relies on open() having waited for MyCourseFragment.
        MyCourseFragment my = shown(activity, MyCourseFragment.class);
        ViewPager pager = my.getView().findViewById(R.id.contentViewPager);
        pager.setCurrentItem(i);
        // Child pages are found by the tag "courselist:<pager id>:<position>". The wait covers
        // both the fragment being added after setCurrentItem and its view being created.
        await(() -> my.getChildFragmentManager().findFragmentByTag("courselist:" + pager.getId() + ":" + i).getView() != null);
        // The page is looked up again here because the lambda above cannot hand out the fragment
        // it found.
        Fragment page = my.getChildFragmentManager().findFragmentByTag("courselist:" + pager.getId() + ":" + i);
        return page.getView();
    }

    void open() throws Exception {
        // The session must be written before the activity is built. expiredSessionAsksToLogInAgain
        // writes its own LOGIN_INFOS instead.
        storeSession();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickRow(openPersonal(activity), "我的课程");
        // The tap only starts the navigation, so the fragment is awaited instead of read at once.
        await(() -> shown(activity, MyCourseFragment.class) != null);
    }

    @Test
    public void compulsoryTabListsTheCompulsoryCoursesAndOpensOne() throws Exception {
        open();
        RecyclerView list = tab(0).findViewById(R.id.recyclerView);
        // The adapter fills after its request answers, so an item count read at once would still
        // be 0.
        await(() -> list.getAdapter().getItemCount() == 2);
        // texts gives the coursename texts in list order, compared here through the List's
        // toString form.
        assertEquals("[习近平新时代中国特色社会主义思想概论, 党史学习微课：红船精神]", texts(list, R.id.coursename).toString());
        row(list, R.id.coursename, "习近平新时代中国特色社会主义思想概论").performClick();
        await(() -> shown(activity, LearnCourseFragment.class) != null);
        // A tap on a row hands the course id to LearnCourseFragment under the "cid" argument, "c1"
        // for this row.
        assertEquals("c1", shown(activity, LearnCourseFragment.class).getArguments().getString("cid"));
    }

    @Test
    public void aLaterPageWithoutCoursesClosesTheDialogAndLoadMoreAndStepsThePageBack() throws Exception {
        open();
        View page = tab(0);
        RecyclerView list = page.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() == 2);
        SmartRefreshLayout refresh = page.findViewById(R.id.refreshLayout);
        // Each round asks for the next page, gets no courses and must step page back. Without the
        // step back, two rounds would leave page two higher than the asserted 1.
        for (int i = 0; i < 2; i++) {
            // autoLoadMore returns false when it doesn't start, so this also shows that the empty
            // first round left load-more able to run again.
            assertTrue(refresh.autoLoadMore());
            // The loading dialog closing marks the end of each round. The next round starts only
            // after it.
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
        MyCourseFragment my = shown(activity, MyCourseFragment.class);
        // Same tag scheme as tab(), position 0.
        Fragment f = my.getChildFragmentManager().findFragmentByTag("courselist:" + my.getView().findViewById(R.id.contentViewPager).getId() + ":0");
        // Reads the private field named "page" by reflection, so a renamed field breaks this line.
        assertEquals(1, (int) ReflectionHelpers.getField(f, "page"));
        assertEquals(2, list.getAdapter().getItemCount());
        // Nothing is still refreshing: the load-more finished without starting a refresh.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void electiveTabWithNoCourseShowsTheEmptyView() throws Exception {
        open();
        View page = tab(1);
        await(() -> page.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        // The empty view replaces the list rather than showing beside it.
        assertEquals(View.GONE, page.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void thematicClassTabListsMyClassAndOpensItsDetail() throws Exception {
        open();
        RecyclerView list = tab(2).findViewById(R.id.recyclerView);
        // row returns null until the list has bound a row with that name, so it is polled.
        await(() -> row(list, R.id.tcname, "处级干部任职培训班") != null);
        // The date line reads "培训时间:" followed by the start date, " 至 " and the end date.
        assertTrue(texts(list, R.id.tcdate).contains("培训时间:2024-02-01 至 2099-12-31"));
        row(list, R.id.tcname, "处级干部任职培训班").performClick();
        await(() -> shown(activity, ThematicClassDetailFragment.class) != null);
        // The thematic-class detail gets the class id under "id", "t3" here.
        assertEquals("t3", shown(activity, ThematicClassDetailFragment.class).getArguments().getString("id"));
    }

    @Test
    public void expiredSessionAsksToLogInAgain() throws Exception {
        // Only UID and REALNAME are written, not storeSession. The user u0404 is the one whose
        // requests this test expects to be refused as expired.
        RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN_INFOS", Context.MODE_PRIVATE).edit()
                .putString("UID", "u0404").putString("REALNAME", "离职人员").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickRow(openPersonal(activity), "我的课程");
        // The refusal sends the user to LoginFragment and shows the toast checked next.
        await(() -> shown(activity, LoginFragment.class) != null);
        assertTrue(ShadowToast.showedToast("登录已失效,请重新登录"));
    }
}
