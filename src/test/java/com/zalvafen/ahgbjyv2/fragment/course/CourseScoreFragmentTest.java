/*
 * Checks course rating end to end. The score page is opened from the course page's menu through
 * rateFromMenu. It refuses a submit with no stars and saves a 4-star rating to the course record.
 * It then closes after its success tip, and afterwards the menu refuses to open it again and shows
 * a toast instead.
 */
package com.zalvafen.ahgbjyv2.fragment.course;

import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.detail;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.find;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.later;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.main;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CourseScoreFragmentTest extends AppTest {

    @Before
    public void setUpMedia() throws Exception {
        LearnCourseFragmentTest.prepareHost();
    }

    /** The course page's menu: 课程评分. */
    static void rateFromMenu(LearnCourseFragment f) {
        // The top bar's right button opens a sheet dialog. The latest dialog is taken to be that
        // sheet, so no other dialog may be shown between the click and this lookup.
        f.getView().findViewById(R.id.topbar_right_change_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        find(sheet.getWindow().getDecorView(), "课程评分").performClick();
    }

    @Test
    public void aScoreIsRefusedWithoutStarsSavedOnceAndNotOfferedAgain() throws Exception {
        final MainActivity activity = main();
        LearnCourseFragment f = open(activity, "c5");
        rateFromMenu(f);
        await(() -> shown(activity, CourseScoreFragment.class) != null);
        CourseScoreFragment score = shown(activity, CourseScoreFragment.class);
        // Submits with the rating untouched, which must be refused.
        score.getView().findViewById(R.id.submitbtn).performClick();
        await(() -> ShadowToast.showedToast("请选择评分"));
        await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the refusal closes the loading dialog

        ((MaterialRatingBar) score.getView().findViewById(R.id.rating)).setRating(4);
        score.getView().findViewById(R.id.submitbtn).performClick();
        // detail reads the course record back, so this waits until the score is stored and not
        // merely displayed.
        await(() -> detail("c5").getScore() == 4f);
        await(() -> { // the success tip stays 1.5 s, then the page closes
            // Each poll advances time by 500 ms, so the 1.5 s tip can run out and the score page
            // can close.
            later(500);
            return shown(activity, LearnCourseFragment.class) != null;
        });

        // Once a score is saved, the menu item only shows a toast; the null check that follows
        // proves no score page was pushed.
        rateFromMenu(shown(activity, LearnCourseFragment.class));
        assertTrue(ShadowToast.showedToast("课程您已经评分."));
        assertEquals(null, shown(activity, CourseScoreFragment.class));
    }
}
