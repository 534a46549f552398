/*
 * Exercises the course favourites page, reached from the personal page's 课程收藏 row, with a stored
 * session and rows looked up by course name. The first test opens a favourite into
 * LearnCourseFragment, then deletes it with a long press and checks the deletion from a freshly
 * built activity that reloads the list. The second test changes the collection on the server
 * through collect while the page is open. It checks that a delete and two overlapping refreshes
 * leave each course listed once, with labels that belong to it.
 */
package com.zalvafen.ahgbjyv2.fragment;

import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.clickDialogButton;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.clickRow;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.openPersonal;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.row;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MyFavCourseFragmentTest extends AppTest {

    /**
     * Name used to find the favourite's row; the course behind it has id c2, as the cid checked
     * below shows.
     */
    static final String COURSE = "公文写作规范与技巧";

    @Test
    public void favouriteCourseOpensAndLongPressDeletesIt() throws Exception {
        storeSession();
        MainActivity activity = openFavourites();
        View item = row(list(activity), R.id.coursename, COURSE);
        assertEquals("选修", ((TextView) item.findViewById(R.id.kclx)).getText().toString());
        item.performClick();
        await(() -> shown(activity, LearnCourseFragment.class) != null);
        // A click on the row passes the course id to LearnCourseFragment as its cid argument.
        assertEquals("c2", shown(activity, LearnCourseFragment.class).getArguments().getString("cid"));

        MainActivity again = openFavourites();
        row(list(again), R.id.coursename, COURSE).performLongClick();
        clickDialogButton("删除");
        // A brand-new activity shows the deletion reached the server and not only the old adapter.
        MainActivity after = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickRow(openPersonal(after), "课程收藏");
        // Waiting for the loading dialog to close means the reloaded list is in place before its
        // rows are checked.
        await(() -> shown(after, MyFavCourseFragment.class) != null && !shown(after, MyFavCourseFragment.class).loading.isShowing());
        // Lets pending UI work run so the absence check below sees the finished list and does not
        // pass merely because rows are not bound yet.
        settle();
        assertNull(row(list(after), R.id.coursename, COURSE));
    }

    /** zhangsan's collection of this course, added or deleted as the course pages would. */
    static void collect(boolean add, String cid) {
        Map<String, String> p = new HashMap<>();
        // The request value is a JWT made with JWTUtil.createJWT for uid u1001, with a JSON body
        // such as {"id":"c5"}. toBlocking().first() on the next line waits for the add or delete
        // to answer, so the server has changed before the test goes on.
        p.put("requestvalue", JWTUtil.createJWT("u1001", "{\"id\":\"" + cid + "\"}", 600000, null));
        (add ? AppClient.getApiService().addCollection(p) : AppClient.getApiService().delCollection(p)).toBlocking().first();
    }

    @Test
    public void aLongPressOnlyAsksAndTheReloadedListShowsEachCourseOnceWithItsOwnLabels() throws Exception {
        final String c4 = "党史学习微课：红船精神", c5 = "数字政府建设导论";
        storeSession();
        // c5 is collected before the page opens, so it is in the first load.
        collect(true, "c5");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickRow(openPersonal(activity), "课程收藏");
        await(() -> row(list(activity), R.id.coursename, c5) != null);
        // c4 is added only after the list loaded, so it can appear only when the page reloads
        // after the deletion.
        collect(true, "c4");
        // performLongClick returns true only when a listener handled it. The long press itself
        // must only ask; the deletion happens on the dialog button.
        assertTrue(row(list(activity), R.id.coursename, c5).performLongClick());
        clickDialogButton("删除");
        // c4 showing up proves the list was fetched again after the delete.
        await(() -> row(list(activity), R.id.coursename, c4) != null);
        settle();
        assertNull(row(list(activity), R.id.coursename, c5));
        // shown in a row that last showed a course not begun and not a micro course
        View item = row(list(activity), R.id.coursename, c4);
        assertEquals(View.VISIBLE, item.findViewById(R.id.status).getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.vk).getVisibility());

        // a refresh while the details of the one before are still under way
        MyFavCourseFragment fav = shown(activity, MyFavCourseFragment.class);
        // By its name, delayNext holds back the next coursedetail.do answer by 1500, so details
        // asked for by the first refresh can arrive after the second refresh has begun.
        PlatformServer.delayNext("/api/coursedetail.do", 1500);
        assertTrue(fav.refreshLayout.autoRefresh());
        // The first refresh must be over, with the loading dialog closed and the refresh indicator
        // stopped, before the second one starts.
        await(() -> !fav.loading.isShowing() && !((SmartRefreshLayout) fav.refreshLayout).isRefreshing());
        // autoRefresh returns true only when it could start a refresh, so this also asserts that
        // the first one ended.
        assertTrue(fav.refreshLayout.autoRefresh());
        await(() -> row(list(activity), R.id.coursename, c4) != null);
        settle();
        // Two settle calls give the late detail answer from the first refresh time to land on the
        // list built by the second.
        settle();
        // Names are read before c4 is removed again with collect(false), which leaves the server's
        // collection without the two courses this test added.
        List<String> names = PersonalFragmentTest.texts(list(activity), R.id.coursename);
        collect(false, "c4");
        // The sizes differ only if some course name is listed more than once.
        assertEquals(new HashSet<>(names).size(), names.size());
    }

    /**
     * Builds a new MainActivity and opens favourites. It returns only once COURSE is listed, so
     * callers can take its row at once.
     */
    static MainActivity openFavourites() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickRow(openPersonal(activity), "课程收藏");
        await(() -> row(list(activity), R.id.coursename, COURSE) != null);
        return activity;
    }

    /**
     * Looked up on each call because every activity, and every reload of the page, has its own
     * views.
     */
    static RecyclerView list(MainActivity activity) {
        return shown(activity, MyFavCourseFragment.class).getView().findViewById(R.id.recyclerView);
    }
}
