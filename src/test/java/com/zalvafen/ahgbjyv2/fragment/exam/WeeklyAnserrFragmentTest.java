/*
 * Answers one weekly quiz end to end: tap it on the exam tab, pick an option, submit and confirm
 * in the dialog. It expects the pass message and a full rating, then after going back the row
 * marked answered and the pass count at 1. A second tap must open the result instead of the paper.
 * The other test makes the weekly list load fail and checks that the first pager page closes its
 * loading dialog.
 */
package com.zalvafen.ahgbjyv2.fragment.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class WeeklyAnserrFragmentTest extends ExamTestBase {

    @Test
    public void weeklyQuizAnsweredOnceThenOpensItsResult() throws Exception {
        // Clearing e3 and e4 first leaves the quiz unanswered, so the first tap opens the paper.
        reset("u1001", "e3", "e4");
        MainActivity a = examTab();
        await(() -> find(shown(a, OtherExamFragment.class).getView(), "每周一答：廉洁自律") != null);
        tap(shown(a, OtherExamFragment.class).getView(), "每周一答：廉洁自律");
        await(() -> shown(a, ExamAnswerFragment.class) != null && find(shown(a, ExamAnswerFragment.class).getView(), "正确") != null);
        View paper = shown(a, ExamAnswerFragment.class).getView();
        assertEquals("提交", ((TextView) paper.findViewById(R.id.submitbtn)).getText().toString());
        tap(paper, "正确");
        paper.findViewById(R.id.submitbtn).performClick();
        // The submit button only opens a confirmation dialog; the answer is sent once its confirm
        // button is tapped.
        tapDialog("立即提交");
        await(() -> shown(a, OtherExamResultFragment.class) != null
                && "恭喜您，已通过!".equals(((TextView) shown(a, OtherExamResultFragment.class).getView().findViewById(R.id.msg)).getText().toString()));
        assertEquals(5f, ((RatingBar) shown(a, OtherExamResultFragment.class).getView().findViewById(R.id.rating)).getRating(), 0.01);

        a.onBackPressed();
        await(() -> shown(a, OtherExamFragment.class) != null
                && texts(row(shown(a, OtherExamFragment.class).getView(), "每周一答：廉洁自律")).contains("已做答")
                && "1".equals(((TextView) shown(a, OtherExamFragment.class).getView().findViewById(R.id.tgcs)).getText().toString()));
        tap(shown(a, OtherExamFragment.class).getView(), "每周一答：廉洁自律");
        await(() -> shown(a, OtherExamResultFragment.class) != null);
    }

    @Test
    public void failedListLoadClosesTheLoadingDialog() throws Exception {
        PlatformServer.failNext("/api/exam/examlistd.do", 500);
        MainActivity a = examTab();
        await(() -> {
            // The page is found by a tag built from the pager's id and position 0, so this lookup
            // depends on the pager tagging its pages in that shape.
            WeeklyAnserrFragment page = (WeeklyAnserrFragment) shown(a, OtherExamFragment.class).getChildFragmentManager().findFragmentByTag("lcf:" + R.id.contentViewPager + ":0");
            // loading stays null until the page creates its dialog, so the check waits for it to
            // exist and then to be dismissed.
            return page.loading != null && !page.loading.isShowing();
        });
    }
}
