package com.zalvafen.ahgbjyv2.fragment;

import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.clickDialogButton;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.clickRow;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.openPersonal;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.row;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFavCourseFragmentTest extends AppTest {

    static final String COURSE = "公文写作规范与技巧";

    @Test
    public void favouriteCourseOpensAndLongPressDeletesIt() throws Exception {
        storeSession();
        MainActivity activity = openFavourites();
        View item = row(list(activity), R.id.coursename, COURSE);
        assertEquals("选修", ((TextView) item.findViewById(R.id.kclx)).getText().toString());
        item.performClick();
        await(() -> shown(activity, LearnCourseFragment.class) != null);
        assertEquals("c2", shown(activity, LearnCourseFragment.class).getArguments().getString("cid"));

        MainActivity again = openFavourites();
        row(list(again), R.id.coursename, COURSE).performLongClick();
        clickDialogButton("删除");
        MainActivity after = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickRow(openPersonal(after), "课程收藏");
        await(() -> shown(after, MyFavCourseFragment.class) != null && !shown(after, MyFavCourseFragment.class).loading.isShowing());
        settle();
        assertNull(row(list(after), R.id.coursename, COURSE));
    }

    static MainActivity openFavourites() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickRow(openPersonal(activity), "课程收藏");
        await(() -> row(list(activity), R.id.coursename, COURSE) != null);
        return activity;
    }

    static RecyclerView list(MainActivity activity) {
        return shown(activity, MyFavCourseFragment.class).getView().findViewById(R.id.recyclerView);
    }
}
