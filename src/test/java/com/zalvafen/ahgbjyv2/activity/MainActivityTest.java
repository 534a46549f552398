/*
 * Checks MainActivity's top level. With a stored session, the bottom bar switches between the
 * home, exam, course and personal pages. Without one, the login fragment shows: a wrong password
 * leaves UID null, and a right one fills UID, the stored preferences and the real name before the
 * home page appears. The first course on the course tab must open a player page.
 */
package com.zalvafen.ahgbjyv2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.roughike.bottombar.BottomBar;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.CourseListFragment;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.LoginFragment;
import com.zalvafen.ahgbjyv2.fragment.NMainPage;
import com.zalvafen.ahgbjyv2.fragment.PersonalFragment;
import com.zalvafen.ahgbjyv2.fragment.course.WeikeListFragment;
import com.zalvafen.ahgbjyv2.fragment.exam.OtherExamFragment;
import com.zalvafen.ahgbjyv2.network.AppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheFourTabs() throws Exception {
        storeSession();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(activity, NMainPage.class) != null);
        BottomBar bar = activity.findViewById(R.id.bottomBar);
        // Each tab switch is followed by a wait, because the new page arrives through a fragment
        // transaction rather than at once.
        bar.selectTabWithId(R.id.tab_exam);
        await(() -> shown(activity, OtherExamFragment.class) != null);
        bar.selectTabWithId(R.id.tab_course);
        await(() -> shown(activity, CourseListFragment.class) != null);
        bar.selectTabWithId(R.id.tab_personal);
        await(() -> shown(activity, PersonalFragment.class) != null);
    }

    @Test
    public void noSessionAsksToLogInAndLoginFillsTheSession() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(activity, LoginFragment.class) != null);
        LoginFragment login = shown(activity, LoginFragment.class);
        EditText name = login.getView().findViewById(R.id.username);
        EditText pwd = login.getView().findViewById(R.id.passwd);
        name.setText("zhangsan");
        pwd.setText("wrong-password");
        login.getView().findViewById(R.id.loginbtn).performClick();
        // The reply is asynchronous, so the toast is awaited before checking that no session was
        // set.
        await(() -> ShadowToast.showedToast("用户名密码错误,请重新输入"));
        assertNull(AppClient.UID);

        name.setText("zhangsan");
        pwd.setText("Study2024");
        login.getView().findViewById(R.id.loginbtn).performClick();
        // The static UID is awaited first; the preferences and real name are read only once it is
        // set.
        await(() -> "u1001".equals(AppClient.UID));
        assertEquals("u1001", activity.getSharedPreferences("LOGIN_INFOS", Context.MODE_PRIVATE).getString("UID", null));
        assertEquals("张三", AppClient.RealName);
        await(() -> shown(activity, NMainPage.class) != null);
    }

    @Test
    public void courseFromTheCourseTabOpensItsPlayer() throws Exception {
        storeSession();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomBar) activity.findViewById(R.id.bottomBar)).selectTabWithId(R.id.tab_course);
        // Waits for a bound first row, which exists only after the course list reply has arrived
        // and been laid out.
        await(() -> ((RecyclerView) shown(activity, CourseListFragment.class).getView().findViewById(R.id.recyclerView))
                .findViewHolderForAdapterPosition(0) != null);
        RecyclerView list = shown(activity, CourseListFragment.class).getView().findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Either page is accepted as the one the first course opens.
        await(() -> shown(activity, LearnCourseFragment.class) != null || shown(activity, WeikeListFragment.class) != null);
    }
}
