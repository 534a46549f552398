/*
 * Checks the micro-course player WeikeListFragment. The cover button plays the chapters one after
 * another. Leaving by the top bar or by the back key saves the play position into the course's
 * schedule, and a reopened course resumes at the saved chapter and position. The listen button
 * plays voice tracks through PlayService. The share code reads the same way as the course page's.
 * prepareHost runs before each test and returns the PlayService that the listening tests observe.
 */
package com.zalvafen.ahgbjyv2.fragment.course;

import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.back;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.detail;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.find;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.item;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.lastPlayer;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.later;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.main;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.surface;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.text;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest;
import com.zalvafen.ahgbjyv2.fragment.listen.PlayService;
import com.zalvafen.ahgbjyv2.fragment.listen.PlayServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WeikeListFragmentTest extends AppTest {

    /**
     * The PlayService returned by prepareHost; only the listening test that binds it reads it.
     */
    PlayService service;

    @Before
    public void setUpMedia() throws Exception {
        service = LearnCourseFragmentTest.prepareHost();
    }

    /** The micro-course player, as the course list starts it. */
    static WeikeListFragment open(MainActivity activity, String cid) throws Exception {
        // The course id goes under "cid", the key the course list uses.
        Bundle b = new Bundle();
        b.putString("cid", cid);
        final WeikeListFragment w = WeikeListFragment.newInstance(b);
        activity.startFragment(w);
        // Waiting for the first list row means the chapters have loaded, so tests can click rows
        // right away.
        await(() -> w.getView() != null && item(w.recyclerView, 0) != null);
        return w;
    }

    @Test
    public void theCoverPlaysTheChaptersInTurnAndAReopenedCourseResumes() throws Exception {
        final MainActivity activity = main();
        final WeikeListFragment w = open(activity, "c3");
        assertEquals("本课程共3讲", w.msxx.getText().toString());
        assertEquals("网格员职责", text(item(w.recyclerView, 1), R.id.subcourse));
        // The cover's play button starts at the first chapter, c3ch1.
        w.getView().findViewById(R.id.playerbtn).performClick();
        surface(w.mVideoView);
        assertEquals("c3ch1", w.currentccid);
        // Completing the fake player's playback must move on to the next chapter, c3ch2.
        lastPlayer().invokeCompletionListener();
        await(() -> "c3ch2".equals(w.currentccid));
        surface(w.mVideoView);
        // The trace must be open before the position is set; the position set after it is the one
        // expected in the saved schedule.
        await(LearnCourseFragmentTest::traceOpen);
        lastPlayer().setCurrentPosition(40000);
        // Read through the view, so the expected value uses the same units the fragment saves.
        final long pos = w.mVideoView.getCurrentPositionWhenPlaying();
        back(w.mTopBar);
        await(() -> shown(activity, WeikeListFragment.class) == null);
        // detail reads the course record back; the wait ends once the saved schedule equals
        // exactly pos.
        await(() -> detail("c3").getCourseSchedule().getSchedule() == pos);

        final WeikeListFragment again = open(activity, "c3");
        // The cover button now resumes c3ch2, the chapter in progress, and seekToInAdvance holds
        // pos as the point to seek to. later(500) gives the resume time to run.
        again.getView().findViewById(R.id.playerbtn).performClick();
        later(500);
        assertEquals("c3ch2", again.currentccid);
        assertEquals(pos, again.mVideoView.seekToInAdvance);
    }

    @Test
    public void theBackKeyAlsoRecordsWhereTheUserStopped() throws Exception {
        final MainActivity activity = main();
        WeikeListFragment w = open(activity, "c4");
        item(w.recyclerView, 0).performClick();
        surface(w.mVideoView);
        await(LearnCourseFragmentTest::traceOpen);
        lastPlayer().setCurrentPosition(20000);
        final long pos = w.mVideoView.getCurrentPositionWhenPlaying();
        // The back key takes the same saving path as the top bar's back button.
        activity.onBackPressed();
        await(() -> shown(activity, WeikeListFragment.class) == null);
        await(() -> detail("c4").getCourseSchedule().getSchedule() == pos);
    }

    @Test
    public void listeningPlaysTheFirstUnfinishedVoice() throws Exception {
        final WeikeListFragment w = open(main(), "c1");
        // The listen button is checked only once it is visible and both voice tracks are loaded.
        await(() -> w.listenbtn.getVisibility() == View.VISIBLE && w.songs.size() == 2);
        w.listenbtn.performClick();
        // In c1 the first unfinished voice is chapter 1, and its title appears in the audio panel.
        await(() -> w.audioplayer.getVisibility() == View.VISIBLE && find(w.audioplayer, "第一讲 时代背景") != null);
        assertEquals("c1ch1", w.currentccid);
    }

    @Test
    public void aPlayingChapterSwitchedToListeningBeforeTheServiceIsBoundPlaysItsVoice() throws Exception {
        PlayServiceTest.freshBus();
        final WeikeListFragment w = open(main(), "c4");
        await(() -> w.listenbtn.getVisibility() == View.VISIBLE && w.songs.size() == 2);
        item(w.recyclerView, 1).performClick();
        surface(w.mVideoView);
        // The field is static and is cleared through reflection, to recreate the moment before the
        // service is bound while chapter 2 plays as video.
        java.lang.reflect.Field bound = WeikeListFragment.class.getDeclaredField("mPlayService");
        bound.setAccessible(true);
        bound.set(null, null);
        w.listenbtn.performClick();
        // The listen click must still bind and play the current chapter, c4ch2, under course c4.
        await(() -> service.isPlaying() && "c4ch2".equals(service.getSong().getCcid()));
        assertEquals("c4", service.getCourseid());
        item(w.recyclerView, 0).performClick(); // the next pick is still heard
        await(() -> service.isPlaying() && "c4ch1".equals(service.getSong().getCcid()));
    }

    @Test
    public void theShareCodeIsOneTheHomePageReads() throws Exception {
        WeikeListFragment w = open(main(), "c3");
        // The player's share button must produce a code in the same format as the course page's.
        w.sharebtn.performClick();
        assertEquals("[基层治理微课：网格化管理] c3", SubCourseFragmentTest.read(SubCourseFragmentTest.share()));
    }
}
