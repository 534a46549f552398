/*
 * Builds a failed attempt at exam e5 for user u1001 through the API helpers. It then opens
 * ExamResultFragment directly, with the same three bundle keys a submit passes. It checks the
 * failure message and, for each of the three questions, the user-answer line, the right-answer
 * line and the colour of the mark.
 */
package com.zalvafen.ahgbjyv2.fragment.exam;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExamResultFragmentTest extends ExamTestBase {

    @Test
    public void failedPaperMarksEachAnswerRightOrWrong() throws Exception {
        // Clearing earlier attempts first means finish starts a new paper, so the result lists
        // only these three answers.
        reset("u1001", "e5");
        String markid = finish("u1001", "e5", "e5q1", "e5q1a", "e5q2", "e5q2a", "e5q3", "e5q3b");
        MainActivity a = examTab();
        // as ExamAnswerFragment.commitExam opens it after a submit
        Bundle b = new Bundle();
        b.putString("examid", "e5");
        b.putString("markid", markid);
        // The third key is read from the API's exam detail reply, at data.examuser.iid.
        b.putString("examuseriid", api("u1001", "exam/myexamdetail.do", "examid", "e5").getJSONObject("data").getJSONObject("examuser").getString("iid"));
        a.startFragment(ExamResultFragment.newInstance(b));
        await(() -> shown(a, ExamResultFragment.class) != null
                && ((RecyclerView) shown(a, ExamResultFragment.class).getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 3);
        assertEquals("很遗憾，您的考试没有通过", ((TextView) shown(a, ExamResultFragment.class).getView().findViewById(R.id.msg)).getText().toString());
        RecyclerView list = shown(a, ExamResultFragment.class).getView().findViewById(R.id.recyclerView);
        String[][] rows = {{"[40分] 回答错误", "正确答案：A政治纪律B组织纪律"}, {"[30分] 回答正确", "正确答案：A正确"}, {"[30分] 回答错误", "正确答案：A民主集中制"}};
        for (int i = 0; i < 3; i++) {
            View row = item(list, i);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.useranswer)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.rightanswer)).getText().toString());
            // Only row 1 carries a right mark, which matches the rows table, where only the second
            // line reads as answered correctly.
            assertEquals(i == 1, markedRight((ImageView) row.findViewById(R.id.flag)));
        }
    }
}
