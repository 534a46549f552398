/*
 * Opens the fault-report list from the personal tab. One test checks that a listed work order
 * opens its detail, with parameters, time and handling records. The other files a report through
 * FeedBackActivity: an empty description is rejected, a filled one is accepted and shows first in
 * the list once MainActivity resumes. The activity controller is kept in a field so that test can
 * pause and resume the same activity.
 */
package com.zalvafen.ahgbjyv2.fragment.personal;

import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.clickRow;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.openPersonal;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.row;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.FeedBackActivity;
import com.zalvafen.ahgbjyv2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedBackListFragmentTest extends AppTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Builds a logged-in MainActivity, taps the personal row and returns the list of the shown
     * FeedBackListFragment. controller and activity are set here, so it must run before any test
     * code that uses them.
     */
    RecyclerView open() throws Exception {
        storeSession();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        clickRow(openPersonal(activity), "故障反馈");
        await(() -> shown(activity, FeedBackListFragment.class) != null);
        return shown(activity, FeedBackListFragment.class).getView().findViewById(R.id.recyclerView);
    }

    @Test
    public void myWorkOrderOpensItsDetailWithTheHandlingRecords() throws Exception {
        RecyclerView list = open();
        // Rows are found by the text in their content view; the wait comes first because the list
        // may fill after the fragment appears.
        await(() -> row(list, R.id.content, "课程视频播放卡顿。") != null);
        row(list, R.id.content, "课程视频播放卡顿。").performClick();
        await(() -> shown(activity, FeedBackDetailFragment.class) != null);
        View detail = shown(activity, FeedBackDetailFragment.class).getView();
        await(() -> "课程视频播放卡顿。".equals(((TextView) detail.findViewById(R.id.content)).getText().toString()));
        assertEquals("Android 9 / 1.0", ((TextView) detail.findViewById(R.id.params)).getText().toString());
        assertEquals("2024-06-02 14:00:00", ((TextView) detail.findViewById(R.id.ctdt)).getText().toString());
        RecyclerView records = detail.findViewById(R.id.recyclerView);
        await(() -> texts(records, R.id.notice_title).contains("已收到，正在排查。"));
    }

    @Test
    public void reportingAProblemAddsAWorkOrderToTheList() throws Exception {
        RecyclerView list = open();
        await(() -> list.getAdapter().getItemCount() > 0);
        shown(activity, FeedBackListFragment.class).getView().findViewById(123).performClick();
        // Robolectric records the started activity instead of launching it, so the test takes the
        // recorded intent and builds FeedBackActivity from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), intent.getComponent().getClassName());
        FeedBackActivity report = Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
        report.findViewById(R.id.submitbtn).performClick();
        assertTrue(ShadowToast.showedToast("请填写问题描述"));
        assertFalse(report.isFinishing());

        ((EditText) report.findViewById(R.id.content)).setText("证书页面打不开。");
        report.findViewById(R.id.submitbtn).performClick();
        await(report::isFinishing);
        assertTrue(ShadowToast.showedToast("提交成功"));
        // The test relies on pausing and resuming MainActivity to bring the new order into the
        // list, whose first content text must be the new report.
        controller.pause().resume();
        await(() -> row(list, R.id.content, "证书页面打不开。") != null);
        assertEquals("证书页面打不开。", texts(list, R.id.content).get(0));
    }
}
