/*
 * Tests the course player page LearnCourseFragment against the server. It covers chapter lists and
 * the summary from the course detail, resuming from the position the server recorded, and
 * recording the stop position on the top-bar back button and on the back key. It also covers
 * per-chapter positions kept on the device, the exam offered at the end of a finished course, and
 * stopping when study time is refused. Before each test, prepareHost() sets media durations,
 * collects every created ShadowMediaPlayer, binds PlayService, writes that service into the pages'
 * static fields and clears TraceTimeService.instance. A test then signs in with main(), opens a
 * course with open(), clicks a chapter row, hands the player its surface with surface() and moves
 * the shadow player's position. The request helpers call the API directly to read or change what
 * the server holds.
 */
package com.zalvafen.ahgbjyv2.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.SurfaceTexture;
import android.os.IBinder;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.db.LocalDB;
import com.zalvafen.ahgbjyv2.fragment.course.CourseSummaryFragment;
import com.zalvafen.ahgbjyv2.fragment.course.SubCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.course.WeikeListFragment;
import com.zalvafen.ahgbjyv2.fragment.listen.PlayService;
import com.zalvafen.ahgbjyv2.fragment.personal.MyExamFragment;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.utils.TraceTimeService;
import com.zalvafen.ahgbjyv2.widget.MyJZVideoPlayerStandard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jzvd.JZMediaManager;
import cn.jzvd.JZVideoPlayer;
import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the lists under the player get room
public class LearnCourseFragmentTest extends AppTest {
    /**
     * Cleared at the start of each test by prepareHost() and filled by its create listener, so
     * lastPlayer() returns the player of the clip started most recently in this test.
     */
    public static final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUpMedia() throws Exception {
        prepareHost();
    }

    /**
     * The host's part: a device decodes the course media (two minutes each). Robolectric keeps the
     * app's static fields and the pages of earlier tests: the pages' PlayService is pointed at this
     * test's service (made by AppTest), as pages bound earlier in a running app share one, and no
     * study time is left open.
     */
    public static PlayService prepareHost() throws Exception {
        players.clear();
        // Every data source reports a 120000 ms duration, so positions such as 45000 or 70000 lie
        // inside the clip.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        // A one-element array lets the anonymous connection hand the service back, because a
        // captured local variable cannot be reassigned.
        final PlayService[] service = new PlayService[1];
        Context app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, PlayService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((PlayService.PlayerBinder) binder).getPlayService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling the main looper delivers onServiceConnected, so service[0] is set before the
        // static fields are written below.
        shadowOf(Looper.getMainLooper()).idle();
        for (Class<?> c : new Class<?>[]{LearnCourseFragment.class, WeikeListFragment.class, CourseListFragment.class, TraceTimeService.class}) {
            // TraceTimeService gets its instance field set to null; the three page classes get
            // mPlayService set to the service just bound.
            java.lang.reflect.Field f = c.getDeclaredField(c == TraceTimeService.class ? "instance" : "mPlayService");
            f.setAccessible(true);
            f.set(null, c == TraceTimeService.class ? null : service[0]);
        }
        return service[0];
    }

    /** Whether the study time of the playing clip is open on the server (its trace id has come back). */
    public static boolean traceOpen() throws Exception {
        // TraceTimeService.getInstance() is called on every check, so the check follows whichever
        // instance is current after prepareHost() cleared the old one.
        java.lang.reflect.Field f = TraceTimeService.class.getDeclaredField("traceid");
        f.setAccessible(true);
        return f.get(TraceTimeService.getInstance()) != null;
    }

    /** Signed in as the seed's admin: studying here changes course progress, which other pages' tests read for zhangsan. */
    public static MainActivity main() {
        // The session is committed before the activity is built, so the new MainActivity starts
        // with this user.
        RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN_INFOS", Context.MODE_PRIVATE).edit()
                .putString("UID", "u9001").putString("APPUUID", "5f0c3c1e-7a52-4d1b-9a77-0c1e2b3a4d5f")
                .putString("REALNAME", "王管理").putString("USERACCOUNT", "admin").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The course's player, as the course list and the other callers start it. */
    public static LearnCourseFragment open(MainActivity activity, String cid) throws Exception {
        Bundle b = new Bundle();
        b.putString("cid", cid);
        // ztb is 0 as the course list passes it. The wait returns once the chapter list has drawn
        // its first row.
        b.putInt("ztb", 0);
        final LearnCourseFragment f = (LearnCourseFragment) LearnCourseFragment.newInstance(b);
        activity.startFragment(f);
        await(() -> row(f, 0) != null);
        return f;
    }

    public static <T> T page(LearnCourseFragment f, Class<T> type) {
        // Only children that have a view count, so a page the pager has not yet created gives
        // null.
        for (Fragment c : f.getChildFragmentManager().getFragments()) if (type.isInstance(c) && c.getView() != null) return type.cast(c);
        return null;
    }

    public static void tab(LearnCourseFragment f, int i) {
        // Idling after the switch runs the pager's pending work before the caller looks the page
        // up.
        f.mContentViewPager.setCurrentItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static MyJZVideoPlayerStandard player(LearnCourseFragment f) {
        return f.mVideoView;
    }

    public static View item(RecyclerView list, int i) {
        // Null when no holder is bound at that position, for example while the list has not yet
        // laid the row out; callers wait on this value or check it.
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
        return h == null ? null : h.itemView;
    }

    /** Chapter row i of the course tab. */
    public static View row(LearnCourseFragment f, int i) {
        SubCourseFragment s = page(f, SubCourseFragment.class);
        return s == null ? null : item((RecyclerView) s.getView().findViewById(R.id.recyclerView), i);
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The view whose text holds this text under root, or null. */
    public static View find(View root, String text) {
        // Searches depth first, in child order, and returns the first TextView whose text contains
        // the given text, not one whose text equals it.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** The button or line with this text in the dialog shown last, or null. */
    public static View inDialog(String text) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // A latest dialog that has been dismissed gives null even if it held the text.
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), text);
    }

    /** The host's part: the device hands the video view its surface, so the player prepares and plays. */
    public static void surface(final MyJZVideoPlayerStandard p) throws Exception {
        // Hands over a new SurfaceTexture as if the device had made one available, then waits
        // until the player reports the playing state.
        JZMediaManager.instance().onSurfaceTextureAvailable(new SurfaceTexture(0), 16, 9);
        await(() -> p.currentState == JZVideoPlayer.CURRENT_STATE_PLAYING);
    }

    public static ShadowMediaPlayer lastPlayer() {
        // Throws if no player has been created in this test, because prepareHost() empties the
        // list first.
        return players.get(players.size() - 1);
    }

    public static void back(View topbar) {
        // Clicks the first touchable ImageButton other than the top bar's right button and treats
        // it as back; does nothing if there is none.
        for (View v : topbar.getTouchables()) if (v instanceof ImageButton && v.getId() != R.id.topbar_right_change_button) { v.performClick(); return; }
    }

    public static void later(long ms) {
        // Runs the main-looper tasks that fall due within the given milliseconds of simulated
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Map<String, String> request(JSONObject tag) {
        Map<String, String> m = new HashMap<>();
        // fluentPut adds the app's customer uuid to the given tag itself; the result is signed as
        // a JWT for AppClient.UID with a 600000 ms lifetime.
        m.put("requestvalue", JWTUtil.createJWT(AppClient.UID, tag.fluentPut("appcustomeruuid", AppClient.APPUUID).toJSONString(), 600000, null));
        return m;
    }

    /** The course detail as the app's next request gets it. */
    public static CourseDetail detail(String cid) {
        // Blocks for the first answer outside the app, so a test can read server state such as the
        // recorded schedule after the page has closed.
        return AppClient.getApiService().getCourseDetail(request(new JSONObject().fluentPut("cid", cid))).toBlocking().first().data;
    }

    /** The user studies this chapter for the given seconds elsewhere (offline, uploaded). */
    static void studiedElsewhere(String cid, String ccid, int seconds) {
        // Uploads offline study time for one chapter, which raises the server's study record
        // without playing the clip.
        AppClient.getApiService().outLineClassTime(request(new JSONObject().fluentPut("courseid", cid).fluentPut("ccid", ccid).fluentPut("runtime", seconds)))
                .toBlocking().first();
    }

    @Test
    public void chaptersComeFromTheServerAndAPlayedChapterResumesFromTheServersRecord() throws Exception {
        final MainActivity activity = main();
        // Course c2 has two chapters, so row 1 is the second chapter; the summary keeps its
        // leading full-width indent.
        final LearnCourseFragment f = open(activity, "c2");
        assertEquals("本课程共2讲", text(page(f, SubCourseFragment.class).getView(), R.id.descr));
        assertEquals("请示与报告", text(row(f, 1), R.id.chaptername));
        assertEquals("　　结合常用文种讲解公文格式、结构和语言要求。", text(page(f, CourseSummaryFragment.class).getView(), R.id.summary));
        row(f, 1).performClick();
        surface(f.mVideoView);
        // Waits for the server to open study time before the position is moved.
        await(LearnCourseFragmentTest::traceOpen);
        lastPlayer().setCurrentPosition(45000);
        await(() -> f.currentPosition >= 45000); // the page reads the play time each second
        // pos is taken from the page rather than set to 45000, because the page may already have
        // read a later time.
        final long pos = f.currentPosition;
        back(f.mTopBar);
        await(() -> shown(activity, LearnCourseFragment.class) == null);
        // Leaving through the top-bar back button must send pos to the server, where it is read
        // back as the course's schedule.
        await(() -> detail("c2").getCourseSchedule().getSchedule() == pos);

        // Reopening selects the second chapter, c2ch2, and sets the player to seek to pos before
        // it plays.
        LearnCourseFragment again = open(activity, "c2");
        assertEquals("c2ch2", again.getccid());
        assertEquals(pos, again.mVideoView.seekToInAdvance);
    }

    @Test
    public void theBackKeyAlsoRecordsWhereTheUserStopped() throws Exception {
        final MainActivity activity = main();
        final LearnCourseFragment f = open(activity, "c5");
        row(f, 0).performClick();
        surface(f.mVideoView);
        await(LearnCourseFragmentTest::traceOpen);
        lastPlayer().setCurrentPosition(50000);
        await(() -> f.currentPosition >= 50000);
        final long pos = f.currentPosition;
        // Same path as the top-bar test, but the page is left through the activity's back key.
        activity.onBackPressed();
        await(() -> shown(activity, LearnCourseFragment.class) == null);
        await(() -> detail("c5").getCourseSchedule().getSchedule() == pos);
    }

    @Test
    public void switchingChaptersKeepsEachChaptersPlaceOnTheDevice() throws Exception {
        final LearnCourseFragment f = open(main(), "c2");
        row(f, 1).performClick();
        surface(f.mVideoView);
        lastPlayer().setCurrentPosition(30000);
        // Switching chapters inside the page stores the position in LocalDB under the left
        // chapter's ccid, and returning to c2ch2 seeks to that position.
        long pos = f.mVideoView.getCurrentPositionWhenPlaying();
        row(f, 0).performClick();
        assertEquals("c2ch1", f.getccid());
        assertEquals(pos, LocalDB.getPlayProgress("c2ch2"));
        surface(f.mVideoView);
        row(f, 1).performClick();
        assertEquals(pos, f.mVideoView.seekToInAdvance);
    }

    @Test
    public void theLastClipOfAFinishedCompulsoryCourseOffersItsExam() throws Exception {
        final MainActivity activity = main();
        final LearnCourseFragment f = open(activity, "c4");
        row(f, 1).performClick();
        surface(f.mVideoView);
        // Both chapters of c4 are recorded on the server at 90 s each before the clip completes;
        // completion then brings up a dialog whose button opens MyExamFragment.
        studiedElsewhere("c4", "c4ch1", 90);
        studiedElsewhere("c4", "c4ch2", 90);
        lastPlayer().invokeCompletionListener();
        await(() -> inDialog("去考试") != null);
        inDialog("去考试").performClick();
        await(() -> shown(activity, MyExamFragment.class) != null);
    }

    @Test
    public void aCourseThatFailsToLoadClosesItsLoadingDialog() throws Exception {
        MainActivity activity = main();
        // Only the course-detail request fails. The fragment's loading dialog must exist and no
        // longer be showing, and this Bundle carries no ztb.
        PlatformServer.failNext("/api/coursedetail.do", 500);
        Bundle b = new Bundle();
        b.putString("cid", "c2");
        final LearnCourseFragment f = (LearnCourseFragment) LearnCourseFragment.newInstance(b);
        activity.startFragment(f);
        await(() -> f.loading != null && !f.loading.isShowing());
    }

    @Test
    public void aServerResumePointOutsideTheCourseStartsAtTheFirstChapter() throws Exception {
        MainActivity activity = main();
        // Records on the server a start for c2ch2 at schedule 30000; opening c2 must still select
        // c2ch1 and not resume from this record.
        AppClient.getApiService().tracetime(request(new JSONObject().fluentPut("courseid", "c2").fluentPut("ccid", "c2ch2")
                .fluentPut("type", "start").fluentPut("catalogname", "/course/c2/ch2.mp4").fluentPut("schedule", 30000))).toBlocking().first();
        assertEquals("c2ch1", open(activity, "c2").getccid());
    }

    @Test
    public void aChapterWhoseMediaHasNoPathIsNotStartedPickedOrMovedTo() throws Exception {
        MainActivity activity = main();
        CourseDetail d = detail("c1");
        // The real detail with the first chapter's path removed is answered for the next detail
        // request only. The page then starts at c1ch2, refuses row 0 with a toast, stays on c1ch2
        // and keeps only c1ch2 in its play list.
        d.getChaper().get(0).getCourseMedia().get(0).setMediapath(null);
        PlatformServer.answerNext("/api/coursedetail.do", JSON.toJSONString(d));
        final LearnCourseFragment first = open(activity, "c1");
        assertEquals("c1ch2", first.getccid());
        row(first, 0).performClick();
        assertTrue(ShadowToast.showedToast("课程信息错误，请联系管理员"));
        assertEquals("c1ch2", first.getccid());
        await(() -> first.fetchSongs().size() == 1 && "c1ch2".equals(first.fetchSongs().get(0).getCcid()));

        d = detail("c2");
        // Here the second chapter of c2 has no path, so finishing the first clip ends the course
        // instead of moving on to that chapter.
        d.getChaper().get(1).getCourseMedia().get(0).setMediapath(null);
        PlatformServer.answerNext("/api/coursedetail.do", JSON.toJSONString(d));
        LearnCourseFragment f = open(activity, "c2");
        row(f, 0).performClick();
        surface(f.mVideoView);
        lastPlayer().invokeCompletionListener();
        await(() -> ShadowToast.showedToast("课程播放完成"));
    }

    @Test
    public void afterTheAppReturnsFromTheBackgroundThePlayTimeIsStillReadAndRecorded() throws Exception {
        final MainActivity activity = main();
        final LearnCourseFragment f = open(activity, "c5");
        row(f, 0).performClick();
        surface(f.mVideoView);
        lastPlayer().setCurrentPosition(20000);
        await(() -> f.currentPosition >= 20000);
        // Calling onPause and onResume directly mimics a trip to the background; afterwards the
        // page must read the play time again and still record the final stop.
        f.onPause();
        f.onResume();
        await(() -> f.mVideoView.currentState == JZVideoPlayer.CURRENT_STATE_PLAYING);
        await(LearnCourseFragmentTest::traceOpen);
        lastPlayer().setCurrentPosition(70000);
        await(() -> f.currentPosition >= 70000);
        final long pos = f.currentPosition;
        back(f.mTopBar);
        await(() -> detail("c5").getCourseSchedule().getSchedule() == pos);
    }

    @Test
    public void studyTimeRefusedByTheServerStopsThePlayerAndSaysWhy() throws Exception {
        final LearnCourseFragment f = open(main(), "c5");
        AppClient.UID = "u0404"; // the account was closed on the server meanwhile
        row(f, 0).performClick();
        // UID is changed after open(), so the request made when the chapter starts is refused. The
        // confirm dialog explains why, and the player stays in its normal, non-playing state.
        await(() -> inDialog("确认") != null);
        assertTrue(inDialog("无法进行学习计时") != null);
        assertEquals(JZVideoPlayer.CURRENT_STATE_NORMAL, f.mVideoView.currentState);
    }
}
