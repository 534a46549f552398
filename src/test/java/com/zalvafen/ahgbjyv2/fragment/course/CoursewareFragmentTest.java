/*
 * Checks that the courseware tab follows playback. Its slide index advances once the player passes
 * the time of the next slide. After a chapter switch it resets to the first slide and takes the
 * new chapter's id. A course without slides shows a message in place of slides.
 */
package com.zalvafen.ahgbjyv2.fragment.course;

import static com.zalvafen.ahgbjyv2.AppTest.await;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.lastPlayer;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.main;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.open;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.page;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.player;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.row;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.surface;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.tab;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.text;
import static org.junit.Assert.assertEquals;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CoursewareFragmentTest extends AppTest {

    @Before
    public void setUpMedia() throws Exception {
        LearnCourseFragmentTest.prepareHost();
    }

    @Test
    public void slidesFollowThePlayTimeAndTheChapter() throws Exception {
        final LearnCourseFragment f = open(main(), "c1");
        row(f, 0).performClick();
        // The surface must be attached before the slide checks, so the player is playing and
        // reports positions.
        surface(player(f));
        tab(f, 3);
        final CoursewareFragment ware = page(f, CoursewareFragment.class);
        // The slide index starts at 0 while playback is at the beginning.
        assertEquals(0, ware.page);
        // Moving the player to 60000 ms should bring slide index 1. The fragment picks up the new
        // position only later, hence the await.
        lastPlayer().setCurrentPosition(60000);
        await(() -> ware.page == 1);

        tab(f, 0);
        row(f, 1).performClick();
        // Both values are checked right after the click, with no wait, so the switch to the new
        // chapter must happen within the click itself.
        assertEquals("c1ch2", ware.currentid);
        assertEquals(0, ware.page);
    }

    @Test
    public void aCourseWithoutSlidesSaysSo() throws Exception {
        LearnCourseFragment f = open(main(), "c2");
        tab(f, 3);
        assertEquals("本课程没有课件", text(page(f, CoursewareFragment.class).getView(), R.id.fulltexts));
    }
}
