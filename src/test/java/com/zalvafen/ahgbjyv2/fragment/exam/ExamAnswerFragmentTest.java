/*
 * Checks answering quiz e5. Questions appear one at a time with their type and points, and the
 * timer counts down. Picks are saved to the server as the user moves on, and the answer card shows
 * which questions are done and can jump back to one. Submitting leads to the result page, quitting
 * keeps the saved answers, and a failed submit closes its dialogs and can be sent again.
 * openActivityQuiz enters the paper from the hub, and savedAnswers counts the answers stored on
 * the server.
 */
package com.zalvafen.ahgbjyv2.fragment.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ExamAnswerFragmentTest extends ExamTestBase {

    /** The activity quiz e5 opened from the exam tab's activity page. */
    static View openActivityQuiz(MainActivity a) throws Exception {
        View hub = shown(a, OtherExamFragment.class).getView();
        tap(hub, "活动答题");
        await(() -> find(hub, "党章党规知识竞赛") != null);
        tap(hub, "党章党规知识竞赛");
        // Waiting for the first option's text makes sure the first question is rendered, not only
        // the fragment.
        await(() -> shown(a, ExamAnswerFragment.class) != null && find(shown(a, ExamAnswerFragment.class).getView(), "政治纪律") != null);
        return shown(a, ExamAnswerFragment.class).getView();
    }

    static String info(View paper) {
        return ((TextView) paper.findViewById(R.id.examinfo)).getText().toString();
    }

    static int savedAnswers() throws Exception {
        // Counts the keys of useranswer in the server's exam detail for u1001, which is the number
        // of questions with a stored answer.
        return api("u1001", "exam/examdetail.do", "examid", "e5").getJSONObject("data").getJSONObject("useranswer").size();
    }

    @Test
    public void fullPassAnswersEachQuestionAndShowsTheScore() throws Exception {
        reset("u1001", "e5");
        MainActivity a = examTab();
        View paper = openActivityQuiz(a);
        assertEquals("[第1题]   [多选题](本题40分)", info(paper));
        // The remaining time must read 14 or 15 minutes plus seconds, so the timer starts near the
        // 15-minute limit and is running.
        await(() -> ((TextView) paper.findViewById(R.id.time)).getText().toString().matches("1[45]分\\d+秒"));
        // Question 1 is multiple choice, so both options stay selected.
        tap(paper, "政治纪律");
        tap(paper, "组织纪律");
        paper.findViewById(R.id.next).performClick();
        assertEquals("[第2题]   [判断题](本题30分)", info(paper));
        tap(paper, "正确");
        paper.findViewById(R.id.next).performClick();
        // Switching away to 首长负责制 and back checks that the last pick is the one kept; all three
        // rows are marked right on the result page.
        tap(paper, "民主集中制");
        tap(paper, "首长负责制");
        tap(paper, "民主集中制");

        paper.findViewById(R.id.dtkbtn).performClick();
        await(() -> shown(a, ExamPaperCardFragment.class) != null);
        View card = shown(a, ExamPaperCardFragment.class).getView();
        assertTrue(texts(card).containsAll(java.util.Arrays.asList("1[已答]", "2[已答]", "3[已答]")));
        // Tapping a card entry returns to the same paper view at that question.
        tap(card, "2[已答]");
        await(() -> shown(a, ExamAnswerFragment.class) != null);
        assertEquals("[第2题]   [判断题](本题30分)", info(paper));

        // Answers are saved in the background, so the test waits until all 3 are stored before
        // submitting.
        await(() -> savedAnswers() == 3);
        paper.findViewById(R.id.submitbtn).performClick();
        tapDialog("立即提交");
        // The result list fills after the page appears, so the wait covers all three rows.
        await(() -> shown(a, ExamResultFragment.class) != null
                && ((RecyclerView) shown(a, ExamResultFragment.class).getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 3);
        View result = shown(a, ExamResultFragment.class).getView();
        assertEquals("恭喜，您的考试已经通过", ((TextView) result.findViewById(R.id.msg)).getText().toString());
        RecyclerView list = result.findViewById(R.id.recyclerView);
        for (int i = 0; i < 3; i++) assertTrue(markedRight((android.widget.ImageView) item(list, i).findViewById(R.id.flag)));
    }

    @Test
    public void quitKeepsTheSavedAnswersForTheNextVisit() throws Exception {
        reset("u1001", "e5");
        MainActivity a = examTab();
        View paper = openActivityQuiz(a);
        tap(paper, "政治纪律");
        paper.findViewById(R.id.next).performClick();
        // Moving to the next question stores question 1's pick on the server.
        await(() -> savedAnswers() == 1);
        a.onBackPressed();
        // Back asks for confirmation, and 退出 returns to the hub.
        tapDialog("退出");
        await(() -> shown(a, OtherExamFragment.class) != null);

        View again = openActivityQuiz(a);
        assertEquals("[第1题]   [多选题](本题40分)", info(again));
        // A chosen option is drawn in the theme color, so the saved pick for question 1 comes back
        // selected.
        int chosen = ContextCompat.getColor(a, R.color.app_color_theme_1);
        assertEquals(chosen, find(again, "政治纪律").getCurrentTextColor());
        // Tapping a chosen option clears it, and tapping again selects it once more.
        tap(again, "政治纪律");
        assertTrue(chosen != find(again, "政治纪律").getCurrentTextColor());
        tap(again, "政治纪律");
        // 组织纪律 was never picked, so only the saved choice was restored.
        assertTrue(chosen != find(again, "组织纪律").getCurrentTextColor());
        again.findViewById(R.id.dtkbtn).performClick();
        await(() -> shown(a, ExamPaperCardFragment.class) != null);
        // Only question 1 counts as answered; question 2 shows as not answered.
        assertTrue(texts(shown(a, ExamPaperCardFragment.class).getView()).containsAll(java.util.Arrays.asList("1[已答]", "2[未答]")));
    }

    @Test
    public void failedSubmitClosesItsDialogAndCanBeSentAgain() throws Exception {
        reset("u1001", "e5");
        MainActivity a = examTab();
        View paper = openActivityQuiz(a);
        tap(paper, "政治纪律");
        // The next submit call returns HTTP 500.
        PlatformServer.failNext("/api/exam/examfinish.do", 500);
        paper.findViewById(R.id.submitbtn).performClick();
        tapDialog("立即提交");
        // After the failure every dialog shown so far, both the confirm and the loading dialog,
        // must be closed.
        await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // failNext affects only the next call, so this second submit goes through to the result
        // page.
        paper.findViewById(R.id.submitbtn).performClick();
        tapDialog("立即提交");
        await(() -> shown(a, ExamResultFragment.class) != null);
    }
}
