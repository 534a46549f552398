/*
 * Opens the exam tab after one finished attempt at e3. It checks the weekly list, the two counters
 * and the answered marks, then switches between the two quiz tabs.
 */
package com.zalvafen.ahgbjyv2.fragment.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherExamFragmentTest extends ExamTestBase {

    @Test
    public void examTabShowsWeeklyStatsAndBothQuizTabs() throws Exception {
        reset("u1001", "e3", "e4");
        finish("u1001", "e3", "e3q1", "e3q1a", "e3q2", "e3q2a");
        MainActivity a = examTab();
        View hub = shown(a, OtherExamFragment.class).getView();
        // Waiting on the counter as well as on both titles keeps the reads that follow from
        // running ahead of the loads.
        await(() -> find(hub, "每周一答-2024年05月") != null && find(hub, "党章党规知识竞赛") != null
                && "1".equals(((TextView) hub.findViewById(R.id.cjcs)).getText().toString()));
        assertEquals("0", ((TextView) hub.findViewById(R.id.tgcs)).getText().toString());
        assertTrue(texts(row(hub, "每周一答：党章知识")).contains("已做答"));
        assertTrue(texts(row(hub, "每周一答：廉洁自律")).contains("未做答"));
        assertTrue(find(hub, "每周一答-2024年06月") != null);

        // Tapping a tab by its title hides the weekly statistics block mzydtj, and tapping back
        // shows it again.
        tap(hub, "活动答题");
        assertEquals(View.GONE, hub.findViewById(R.id.mzydtj).getVisibility());
        tap(hub, "每周一答");
        assertEquals(View.VISIBLE, hub.findViewById(R.id.mzydtj).getVisibility());
    }
}
