/*
 * Exercises the personal tab's exam list for user u1002. The @Before step reports study time for
 * both chapters of course c2 and clears that user's attempts at e1 and e2. Each test then opens
 * the list through the personal tab and taps rows by title. The tests check the gate on unstudied
 * courses, that a passed or used-up exam is refused, and that a failed list load still dismisses
 * its loading dialog.
 */
package com.zalvafen.ahgbjyv2.fragment.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.roughike.bottombar.BottomBar;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.fragment.PersonalFragment;
import com.zalvafen.ahgbjyv2.fragment.personal.MyExamFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformServer;

/** My exams as lisi, who has studied all of course c2 (exam e2) and nothing of c1 (exam e1). */
@RunWith(RobolectricTestRunner.class)
public class MyExamFragmentTest extends ExamTestBase {

    @Before
    public void lisiStudiedC2() throws Exception {
        // Each call reports a runtime of 180 for one chapter of c2. Both chapters are reported,
        // which is what lets the c2 exam open in the tests.
        api("u1002", "outLineClassTime.do", "bCourseID", "c2", "courseID", "c2ch1", "runtime", 180);
        api("u1002", "outLineClassTime.do", "bCourseID", "c2", "courseID", "c2ch2", "runtime", 180);
        // Clearing attempts after the study reports makes every test start with no attempts,
        // whatever an earlier test finished.
        reset("u1002", "e1", "e2");
    }

    static MainActivity myExams() throws Exception {
        MainActivity a = openMyExams();
        // Waiting for a known title makes sure the list has loaded before any row is tapped.
        await(() -> find(shown(a, MyExamFragment.class).getView(), "《公文写作》课程考试") != null);
        return a;
    }

    static MainActivity openMyExams() throws Exception {
        // The login values are written straight into the LOGIN_INFOS preferences with commit,
        // which writes synchronously. MainActivity, built on the next line, therefore already runs
        // as u1002.
        RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN_INFOS", Context.MODE_PRIVATE).edit()
                .putString("UID", "u1002").putString("APPUUID", "7a1d2c3e-0b4f-4e5a-8c6d-1e2f3a4b5c6d")
                .putString("REALNAME", "李四").putString("USERACCOUNT", "lisi").commit();
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomBar) a.findViewById(R.id.bottomBar)).selectTabWithId(R.id.tab_personal);
        await(() -> shown(a, PersonalFragment.class) != null && find(shown(a, PersonalFragment.class).getView(), "我的考试") != null);
        tap(shown(a, PersonalFragment.class).getView(), "我的考试");
        await(() -> shown(a, MyExamFragment.class) != null);
        return a;
    }

    @Test
    public void courseExamOpensOnlyOnceTheCourseIsStudied() throws Exception {
        MainActivity a = myExams();
        tap(shown(a, MyExamFragment.class).getView(), "《新时代思想概论》课程考试");
        assertTrue(ShadowToast.showedToast("请完成学习后参加考试"));
        assertNull(shown(a, ExamAnswerFragment.class));

        tap(shown(a, MyExamFragment.class).getView(), "《公文写作》课程考试");
        await(() -> shown(a, ExamAnswerFragment.class) != null && find(shown(a, ExamAnswerFragment.class).getView(), "请示应当一文一事。") != null);
        assertEquals("《公文写作》课程考试", ((TextView) shown(a, ExamAnswerFragment.class).getView().findViewById(R.id.examname)).getText().toString());
    }

    @Test
    public void finishedCourseExamIsNotTakenAgain() throws Exception {
        finish("u1002", "e2", "e2q1", "e2q1a", "e2q2", "e2q2a,e2q2b");
        MainActivity a = myExams();
        tap(shown(a, MyExamFragment.class).getView(), "《公文写作》课程考试");
        assertTrue(ShadowToast.showedToast("您已经通过考试"));
        assertNull(shown(a, ExamAnswerFragment.class));

        // failed with both attempts used: the paper opens and the server refuses it
        reset("u1002", "e2");
        // Each finish opens and submits a new attempt with a wrong option for e2q1, so these two
        // calls use two attempts.
        finish("u1002", "e2", "e2q1", "e2q1b");
        finish("u1002", "e2", "e2q1", "e2q1b");
        MainActivity b = myExams();
        View row = row(shown(b, MyExamFragment.class).getView(), "《公文写作》课程考试");
        assertTrue(texts(row).contains("重新考试"));
        row.performClick();
        await(() -> ShadowToast.showedToast("考试次数已用完") && shown(b, MyExamFragment.class) != null);
        // the closed paper's countdown must not go on to submit it
        for (int i = 0; i < 70; i++) {
            await(() -> true);
            Thread.sleep(50);
        }
        assertTrue(shown(b, MyExamFragment.class) != null);
    }

    @Test
    public void failedListLoadClosesTheLoadingDialog() throws Exception {
        PlatformServer.failNext("/api/exam/myexam.do", 500);
        openMyExams();
        // The condition needs both that a dialog was shown and that none is still showing, so it
        // cannot pass before loading starts.
        await(() -> !ShadowDialog.getShownDialogs().isEmpty() && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
