/*
 * Checks the activity-quiz tab of the exam hub. It lists quiz e5 with its time limit, shows its
 * rules and opens the paper. A quiz already passed, or one whose three attempts are used up, is
 * refused with a toast. A failed list load still closes the loading dialog. Before each case,
 * reset and finish from ExamTestBase set up the user's attempts on the server.
 */
package com.zalvafen.ahgbjyv2.fragment.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityAnserFragmentTest extends ExamTestBase {

    /**
     * Switches the hub to the activity tab and waits until e5's row is listed.
     */
    static View activityTab(MainActivity a) throws Exception {
        View hub = shown(a, OtherExamFragment.class).getView();
        tap(hub, "活动答题");
        await(() -> find(hub, "党章党规知识竞赛") != null);
        return hub;
    }

    @Test
    public void activityQuizShowsItsRulesAndOpensThePaper() throws Exception {
        reset("u1001", "e5");
        MainActivity a = examTab();
        View hub = activityTab(a);
        assertTrue(texts(row(hub, "党章党规知识竞赛")).contains("15分钟"));
        // The activity page is the pager's child at position 1, found by the tag the pager gives
        // it.
        ActivityAnserFragment page = (ActivityAnserFragment) shown(a, OtherExamFragment.class).getChildFragmentManager().findFragmentByTag("lcf:" + R.id.contentViewPager + ":1");
        // The rules arrive with the list, so the readme button is tapped only after msg is filled.
        await(() -> !page.msg.isEmpty());
        page.getView().findViewById(R.id.readme).performClick();
        assertTrue(texts(dialog()).contains("1. 活动期间每人最多可答题3次，取最高成绩。\n2. 每次答题时间为15分钟，超时自动交卷。\n3. 成绩达到60分视为通过。"));

        tap(hub, "党章党规知识竞赛");
        await(() -> shown(a, ExamAnswerFragment.class) != null);
        assertEquals("党章党规知识竞赛", ((TextView) shown(a, ExamAnswerFragment.class).getView().findViewById(R.id.examname)).getText().toString());
    }

    @Test
    public void passedOrUsedUpActivityQuizIsNotRetaken() throws Exception {
        reset("u1001", "e5");
        finish("u1001", "e5", "e5q1", "e5q1a,e5q1b", "e5q2", "e5q2a", "e5q3", "e5q3a");
        MainActivity a = examTab();
        tap(activityTab(a), "党章党规知识竞赛");
        await(() -> ShadowToast.showedToast("考试已通过"));
        assertNull(shown(a, ExamAnswerFragment.class));

        reset("u1001", "e5");
        // Three attempts that each answer only question 2, with e5q2b, use up all three tries
        // without a pass.
        for (int i = 0; i < 3; i++) finish("u1001", "e5", "e5q2", "e5q2b");
        MainActivity b = examTab();
        tap(activityTab(b), "党章党规知识竞赛");
        await(() -> ShadowToast.showedToast("考试未通过"));
        assertNull(shown(b, ExamAnswerFragment.class));

        reset("u1001", "e5");
        // Questions 2 and 3 are worth 30 points each, so each attempt scores exactly the pass mark
        // and the check must accept equality. The toast history is reset so the first case's
        // "考试已通过" cannot satisfy the wait below.
        for (int i = 0; i < 3; i++) finish("u1001", "e5", "e5q2", "e5q2a", "e5q3", "e5q3a");
        ShadowToast.reset();
        tap(activityTab(examTab()), "党章党规知识竞赛");
        await(() -> ShadowToast.showedToast("考试已通过")); // 60 of the pass mark 60
    }

    @Test
    public void failedListLoadClosesTheLoadingDialog() throws Exception {
        // The next call to the exam list returns HTTP 500.
        PlatformServer.failNext("/api/exam/myexamqt.do", 500);
        MainActivity a = examTab();
        await(() -> {
            ActivityAnserFragment page = (ActivityAnserFragment) shown(a, OtherExamFragment.class).getChildFragmentManager().findFragmentByTag("lcf:" + R.id.contentViewPager + ":1");
            // loading must exist and be closed; a null loading would mean the dialog never opened
            // at all.
            return page.loading != null && !page.loading.isShowing();
        });
    }
}
