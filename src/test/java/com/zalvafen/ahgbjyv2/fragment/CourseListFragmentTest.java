/*
 * Drives the course list tab on a fixed tall screen. Helpers open the tab, read course names from
 * the RecyclerView rows, and pick entries from the two drop-down menus: category, which has two
 * levels, and study type. Each test then waits for the list PlatformServer returns for that
 * filter. Assertions compare the whole ordered list of names. The tests cover the personal
 * compulsory entry, narrowing filters, the empty state, the mini player bar after a voice lesson,
 * and failed requests that must close their loading dialog and refresh.
 */
package com.zalvafen.ahgbjyv2.fragment;

import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.item;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.main;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.roughike.bottombar.BottomBar;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.fragment.course.WeikeListFragment;
import com.zalvafen.ahgbjyv2.fragment.listen.PlayServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CourseListFragmentTest extends AppTest {
    /**
     * Course names as the rows show them; tests compare ordered lists of these.
     */
    static final String C1 = "习近平新时代中国特色社会主义思想概论", C3 = "基层治理微课：网格化管理", C4 = "党史学习微课：红船精神";

    @Before
    public void setUpMedia() throws Exception {
        // Each test starts from the same host preparation that LearnCourseFragmentTest uses.
        LearnCourseFragmentTest.prepareHost();
    }

    static CourseListFragment courseTab(MainActivity activity) throws Exception {
        ((BottomBar) activity.findViewById(R.id.bottomBar)).selectTabWithId(R.id.tab_course);
        // as a user would, wait for the first page before filtering, so that its reply cannot come after the filter's
        await(() -> shown(activity, CourseListFragment.class) != null && shown(activity, CourseListFragment.class).recyclerView != null
                && shown(activity, CourseListFragment.class).recyclerView.getAdapter().getItemCount() > 0);
        return shown(activity, CourseListFragment.class);
    }

    /** The course names listed, once the list holds them. */
    static List<String> names(CourseListFragment f) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < f.recyclerView.getAdapter().getItemCount(); i++) {
            // item returns null for a row that is not laid out, and its name is then null, so an
            // equality check keeps failing until every row is bound.
            View row = item(f.recyclerView, i);
            names.add(row == null ? null : text(row, R.id.coursename));
        }
        return names;
    }

    static void awaitNames(final CourseListFragment f, String... expected) throws Exception {
        // Requires both the exact ordered names and a visible list, so stale rows behind an empty
        // view do not pass.
        await(() -> names(f).equals(Arrays.asList(expected)) && f.recyclerView.getVisibility() == View.VISIBLE);
    }

    /** Opens the drop-down tab (0 category, 1 study type) unless open, and picks the entry with this label in list. */
    static void pick(CourseListFragment f, int tab, final ListView list, String label) throws Exception {
        // Tab buttons sit at even child indexes of the menu header, tab*2, so tab 0 is child 0 and
        // tab 1 is child 2; the click is skipped when the list already shows, so a second pick
        // leaves it open.
        if (!list.isShown()) ((ViewGroup) f.mDropDownMenu.getChildAt(0)).getChildAt(tab * 2).performClick();
        // Scans the adapter for the label's position.
        int i = 0;
        while (!label.equals(list.getAdapter().getItem(i))) i++;
        final int at = i;
        // performItemClick needs the row's view, so this waits until the row at that position is
        // laid out.
        await(() -> list.getChildAt(at) != null);
        list.performItemClick(list.getChildAt(at), at, at);
    }

    static ListView types(CourseListFragment f) {
        // Found by child position in DropDownMenu's view tree, so a change to that layout breaks
        // this lookup.
        ViewGroup popups = (ViewGroup) ((ViewGroup) f.mDropDownMenu.getChildAt(2)).getChildAt(2);
        return (ListView) popups.getChildAt(1);
    }

    static void category(CourseListFragment f, String first, String second) throws Exception {
        // First level in lv1, then second level in lv2; the second pick clicks the tab only if lv2
        // is hidden.
        pick(f, 0, (ListView) f.getView().findViewById(R.id.lv1), first);
        pick(f, 0, (ListView) f.getView().findViewById(R.id.lv2), second);
    }

    @Test
    public void personalCompulsoryListsOnlyCompulsoryCourses() throws Exception {
        final MainActivity activity = main();
        ((BottomBar) activity.findViewById(R.id.bottomBar)).selectTabWithId(R.id.tab_personal);
        await(() -> shown(activity, PersonalFragment.class) != null);
        shown(activity, PersonalFragment.class).getView().findViewById(R.id.gotobx).performClick();
        await(() -> shown(activity, CourseListFragment.class) != null && shown(activity, CourseListFragment.class).recyclerView != null);
        CourseListFragment f = shown(activity, CourseListFragment.class);
        // The compulsory entry lists C4 before C1, and the type tab at child 2 already reads
        // compulsory.
        awaitNames(f, C4, C1);
        assertEquals("必修", text(item(f.recyclerView, 0), R.id.kclx));
        assertEquals("必修", ((TextView) ((ViewGroup) f.mDropDownMenu.getChildAt(0)).getChildAt(2)).getText().toString());
    }

    @Test
    public void categoryAndTypeFiltersNarrowTheListAndAMicroCourseOpensItsPlayer() throws Exception {
        final MainActivity activity = main();
        CourseListFragment f = courseTab(activity);
        // The micro-course category lists C3 and C4; adding the elective type leaves only C3,
        // whose row opens WeikeListFragment.
        category(f, "微课", "全部微课");
        awaitNames(f, C3, C4);
        pick(f, 1, types(f), "选修");
        awaitNames(f, C3);
        item(f.recyclerView, 0).performClick();
        await(() -> shown(activity, WeikeListFragment.class) != null);
    }

    @Test
    public void aFilterWithoutCoursesShowsTheEmptyViewUntilAnotherFilterFindsSome() throws Exception {
        CourseListFragment f = courseTab(main());
        category(f, "理论学习", "基层治理");
        awaitNames(f, C3);
        pick(f, 1, types(f), "必修");
        // This combination has no courses, so the empty view replaces the list and a toast says
        // so; choosing all types again brings C3 back.
        await(() -> f.emptyView.getVisibility() == View.VISIBLE && f.recyclerView.getVisibility() == View.GONE);
        assertTrue(ShadowToast.showedToast("暂无课程"));
        pick(f, 1, types(f), "全部");
        awaitNames(f, C3);
    }

    @Test
    public void theMiniBarShowsTheVoiceListenedToAndOpensItsCourse() throws Exception {
        final MainActivity activity = main();
        CourseListFragment f = courseTab(activity);
        category(f, "理论学习", "党的理论");
        awaitNames(f, C4, C1);
        // Row 1 is C1, whose page opens with id c1. After listening and going back, the mini bar
        // shows the lecture title, and tapping it reopens that same course.
        item(f.recyclerView, 1).performClick();
        await(() -> shown(activity, LearnCourseFragment.class) != null && LearnCourseFragmentTest.row(shown(activity, LearnCourseFragment.class), 0) != null);
        LearnCourseFragment course = shown(activity, LearnCourseFragment.class);
        PlayServiceTest.listen(course);
        LearnCourseFragmentTest.back(course.mTopBar);
        await(() -> shown(activity, CourseListFragment.class) != null);
        await(() -> f.playerController.getVisibility() == View.VISIBLE && LearnCourseFragmentTest.find(f.playerController, "第一讲 时代背景") != null);
        f.playerController.performClick();
        await(() -> shown(activity, LearnCourseFragment.class) != null);
        assertEquals("c1", shown(activity, LearnCourseFragment.class).getArguments().getString("cid"));
    }

    /** Whether a dialog with this text is showing. */
    static boolean showing(String text) {
        // Searches the decor view of every shown dialog that is still showing for the text.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && NMainPageTest.withText(d.getWindow().getDecorView(), text) != null) return true;
        return false;
    }

    @Test
    public void aFailedCategoryOrPageRequestClosesItsLoadingDialogAndTheRefresh() throws Exception {
        // Only the next category request answers 500; the category loading dialog must be gone
        // afterwards.
        PlatformServer.failNext("/api/courseCategory.do", 500);
        final MainActivity activity = main();
        ((BottomBar) activity.findViewById(R.id.bottomBar)).selectTabWithId(R.id.tab_course);
        await(() -> shown(activity, CourseListFragment.class) != null);
        await(() -> !showing("正在加载课程分类,请稍后..."));

        // A fresh MainActivity opens the tab with working requests, then a single list request is
        // failed.
        CourseListFragment f = courseTab(main());
        PlatformServer.failNext("/api/courselist2.do", 500);
        // autoRefresh returns true when it starts a refresh. After the 500, both the loading
        // dialog and the refresh must have ended, and a second refresh must load rows again.
        assertTrue(f.refreshLayout.autoRefresh());
        await(() -> !showing("正在加载..."));
        assertFalse(((SmartRefreshLayout) f.refreshLayout).isRefreshing());
        assertTrue(f.refreshLayout.autoRefresh());
        await(() -> !((SmartRefreshLayout) f.refreshLayout).isRefreshing() && f.recyclerView.getAdapter().getItemCount() > 0);
    }
}
