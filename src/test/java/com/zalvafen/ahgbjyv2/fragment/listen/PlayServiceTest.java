/*
 * Drives the course page's listening mode against the PlayService returned by
 * LearnCourseFragmentTest.prepareHost, using that class's helpers to open course c1 and move time
 * on. Each test switches to listening through listen, then acts through the bar's children by
 * position, the service's intents or the event bus. It checks the service's playing state, traces,
 * stored progress and notifications. freshBus and the reflective reset of the fragment's static
 * service field cover stale pages and an unbound service.
 */
package com.zalvafen.ahgbjyv2.fragment.listen;

import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.back;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.detail;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.find;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.later;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.main;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.open;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.lastPlayer;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.page;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.player;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.row;
import static com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.db.LocalDB;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragmentTest;
import com.zalvafen.ahgbjyv2.fragment.course.SubCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.listen.event.RxBus;
import com.zalvafen.ahgbjyv2.fragment.listen.event.StopTraceEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlayServiceTest extends AppTest {
    /**
     * Assigned in setUpMedia before each test; the tests read its playing state, trace fields and
     * current song directly.
     */
    PlayService service;

    @Before
    public void setUpMedia() throws Exception {
        service = LearnCourseFragmentTest.prepareHost();
    }

    /** Switches the course page to listening; returns its audio bar once the first voice plays. */
    public static View listen(LearnCourseFragment f) throws Exception {
        // Waiting for two songs makes sure the chapter playlist exists before the listen button is
        // pressed. The bar is returned only once it shows the first chapter's title.
        await(() -> f.fetchSongs().size() == 2);
        page(f, SubCourseFragment.class).getView().findViewById(R.id.listenbtn).performClick();
        final View bar = f.getView().findViewById(R.id.player_controller);
        await(() -> bar.getVisibility() == View.VISIBLE && find(bar, "第一讲 时代背景") != null);
        return bar;
    }

    /** A new event bus: the pages that earlier tests left open share the unbound service field, and would answer this test's playlist. */
    public static void freshBus() throws Exception {
        java.lang.reflect.Field bus = RxBus.class.getDeclaredField("bus");
        bus.setAccessible(true);
        // Only the subject held by the RxBus instance is replaced, so this must run before the
        // page under test subscribes, which is why the test calls it first.
        bus.set(RxBus.getInstance(), new rx.subjects.SerializedSubject<>(rx.subjects.PublishSubject.create()));
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void listeningPlaysTheChaptersVoiceAndItsTimeIsRecordedWhenPaused() throws Exception {
        View bar = listen(open(main(), "c1"));
        assertTrue(service.isPlaying());
        assertNotNull(shadowOf(notifications()).getNotification(999));
        await(() -> service.traceid != null);
        // The trace id is awaited before later(30000). The pause that follows must leave at least
        // 30000 stored as the progress of c1ch1, and that same value as the course's schedule.
        later(30000);
        ((android.view.ViewGroup) bar).getChildAt(0).performClick();
        await(() -> !service.isPlaying());
        final long pos = LocalDB.getPlayProgress("c1ch1");
        assertTrue("at " + pos, pos >= 30000);
        await(() -> detail("c1").getCourseSchedule().getSchedule() == pos);
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp") // a small phone: the chapter list has room for one of the two rows
    public void theEndOfAVoiceMovesToTheNextChapterAndTheLastOneStops() throws Exception {
        final View bar = listen(open(main(), "c1"));
        // later(121000) is called once per chapter. After the first call the bar must show the
        // second chapter; after the second the service must stop running, with no notification
        // left.
        later(121000);
        await(() -> find(bar, "第二讲 核心要义") != null && service.isPlaying());
        assertEquals("c1ch2", service.getSong().getCcid());
        later(121000);
        await(() -> !service.isRunstatus());
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void theBarsNextAndTheNotificationsLastMoveThroughTheChapters() throws Exception {
        final View bar = listen(open(main(), "c1"));
        await(() -> service.traceid != null);
        later(30000);
        ((ViewGroup) bar).getChildAt(4).performClick();
        await(() -> find(bar, "第二讲 核心要义") != null && service.isPlaying());
        assertEquals("c1ch2", service.getSong().getCcid());
        assertTrue(LocalDB.getPlayProgress("c1ch1") >= 30000);

        // The previous-chapter action is driven by calling onStartCommand directly with its intent
        // action.
        service.onStartCommand(new Intent("ahgbjyv2.play_last"), 0, 0);
        await(() -> find(bar, "第一讲 时代背景") != null && service.isPlaying());
        assertEquals("c1ch1", service.getSong().getCcid());
    }

    @Test
    public void aListeningTraceTheServerFailedToStartStartsAgainOnResume() throws Exception {
        PlatformServer.failNext("/api/tracetime.do", 500);
        final ViewGroup bar = (ViewGroup) listen(open(main(), "c1"));
        // failNext makes the first tracetime.do call answer 500, so starttrace stays false.
        // Pausing and playing again must then start a new trace.
        await(() -> !service.starttrace);
        bar.getChildAt(0).performClick();
        await(() -> !service.isPlaying());
        bar.getChildAt(0).performClick();
        await(() -> service.traceid != null);
        assertNotNull(service.playtrace); // the five-minute reports are scheduled again
    }

    @Test
    public void aChapterPickedForListeningBeforeTheServiceIsBoundPlaysOnceBound() throws Exception {
        freshBus();
        LearnCourseFragment f = open(main(), "c1");
        java.lang.reflect.Field bound = LearnCourseFragment.class.getDeclaredField("mPlayService");
        bound.setAccessible(true);
        // Field.set with a null target writes a static field, so this clears the service reference
        // shared by every LearnCourseFragment before listening is chosen.
        bound.set(null, null);
        listen(f);
        assertTrue(service.isPlaying());
        assertEquals("c1", service.getCourseid());

        View listenbtn = page(f, SubCourseFragment.class).getView().findViewById(R.id.listenbtn);
        listenbtn.performClick(); // back to video,
        surface(player(f));
        assertTrue(!service.isPlaying());
        listenbtn.performClick(); // and to listening again: the playlist is still heard
        await(service::isPlaying);
    }

    @Test
    public void switchingAPlayingVideoToListeningRecordsWhereTheVideoStopped() throws Exception {
        final LearnCourseFragment f = open(main(), "c1");
        await(() -> f.fetchSongs().size() == 2);
        row(f, 0).performClick();
        surface(player(f));
        await(LearnCourseFragmentTest::traceOpen);
        // Setting the player's position to 40000 and reading it back gives pos, the least schedule
        // the stop event may carry.
        lastPlayer().setCurrentPosition(40000);
        long pos = player(f).getCurrentPositionWhenPlaying();
        List<Long> stops = new ArrayList<>();
        // The subscription is made before the click and the list is read right after it, so the
        // StopTraceEvent must arrive during performClick; with no event, stops.get(0) throws.
        Subscription s = RxBus.getInstance().toObservable(StopTraceEvent.class).subscribe(e -> stops.add(e.getSchedule()));
        page(f, SubCourseFragment.class).getView().findViewById(R.id.listenbtn).performClick();
        s.unsubscribe();
        assertTrue("at " + stops.get(0), stops.get(0) >= pos);
    }

    @Test
    public void aCoursePageOpenedAfterPauseAndResumeShowsTheAudioBar() throws Exception {
        MainActivity a = main();
        LearnCourseFragment f = open(a, "c1");
        final OutPlayerController bar = (OutPlayerController) listen(f);
        bar.getChildAt(0).performClick();
        await(() -> !bar.isPlaying());
        bar.getChildAt(0).performClick();
        await(bar::isPlaying);
        // The page is closed and reopened after a pause and a resume, and the new page must show
        // the bar for the playback still going on.
        back(f.getView().findViewById(R.id.topbar));
        await(() -> shown(a, LearnCourseFragment.class) == null);
        assertEquals(View.VISIBLE, open(a, "c1").getView().findViewById(R.id.player_controller).getVisibility());
    }
}
