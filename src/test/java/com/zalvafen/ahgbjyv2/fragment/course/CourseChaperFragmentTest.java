/*
 * Checks the section tab of the course page. For the chapter that is playing, tapping a section
 * seeks the player to it. Choosing another chapter reloads the tab with that chapter's own
 * sections. A course without sections shows a single placeholder row that only toasts. The helpers
 * come from LearnCourseFragmentTest, and the screen qualifier fixes the size these views are laid
 * out for.
 */
package com.zalvafen.ahgbjyv2.fragment.course;

import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.find;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.item;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.main;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.open;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.page;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.player;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.row;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.surface;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.tab;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CourseChaperFragmentTest extends AppTest {

    @Before
    public void setUpMedia() throws Exception {
        // Runs before each test, because every test opens a course page that plays media right
        // away.
        LearnCourseFragmentTest.prepareHost();
    }

    static RecyclerView sections(LearnCourseFragment f) {
        // Looked up again on each call, so it reflects the tab's current view after a chapter
        // switch.
        return page(f, CourseChaperFragment.class).getView().findViewById(R.id.recyclerView);
    }

    @Test
    public void aSectionSeeksThePlayingChapterAndAnotherChapterListsItsOwnSections() throws Exception {
        final LearnCourseFragment f = open(main(), "c1");
        // Clicking the first chapter row starts it, and surface attaches the video surface so the
        // player can report a position.
        row(f, 0).performClick();
        surface(player(f));
        tab(f, 2);
        assertEquals("导入", text(item(sections(f), 0), R.id.coursemenu));
        // The second section starts at one minute, so the player must land in [60000, 61000) ms:
        // at the section's start and less than a second past it.
        item(sections(f), 1).performClick();
        await(() -> player(f).getCurrentPositionWhenPlaying() >= 60000);
        assertTrue(player(f).getCurrentPositionWhenPlaying() < 61000);

        tab(f, 0);
        // Choosing the second chapter from tab 0 replaces the section list with that chapter's
        // single section.
        row(f, 1).performClick();
        tab(f, 2);
        assertEquals(1, sections(f).getAdapter().getItemCount());
        assertNotNull(find(sections(f), "核心要义"));
    }

    @Test
    public void aCourseWithoutSectionsSaysSo() throws Exception {
        LearnCourseFragment f = open(main(), "c5");
        tab(f, 2);
        // A course without sections still gets one row carrying the message, so the list is never
        // empty; clicking that row only shows a toast.
        assertEquals("本课程没有章节信息", text(item(sections(f), 0), R.id.coursemenu));
        item(sections(f), 0).performClick();
        assertTrue(ShadowToast.showedToast("本课程没有对应章节信息"));
    }
}
