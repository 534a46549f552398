/*
 * Tests the offline course list reached from the personal tab and the players it opens, with
 * downloads driven through DownLoadDialogTest's helpers. Each test binds the download host before
 * it runs and releases it afterwards. download fetches a course into dir(cid), and offlineRow
 * reads its stored record, whose ok field is "0" while files are missing and "1" when caching is
 * complete. Covered here are a download cut short on mobile data and resumed from the list on
 * Wi-Fi, and local chapter playback whose study time is saved and then uploaded. Also covered are
 * slides loaded from the downloaded folder, micro-course lessons and deletion, and resuming a
 * micro course from a saved schedule.
 */
package com.zalvafen.ahgbjyv2.fragment;

import static com.zalvafen.ahgbjyv2.widget.DownLoadDialogTest.dir;
import static com.zalvafen.ahgbjyv2.widget.DownLoadDialogTest.download;
import static com.zalvafen.ahgbjyv2.widget.DownLoadDialogTest.find;
import static com.zalvafen.ahgbjyv2.widget.DownLoadDialogTest.offlineRow;
import static com.zalvafen.ahgbjyv2.widget.DownLoadDialogTest.row;
import static com.zalvafen.ahgbjyv2.widget.DownLoadDialogTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.roughike.bottombar.BottomBar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.fragment.offline.OfflineCoursewareFragment;
import com.zalvafen.ahgbjyv2.fragment.offline.OfflinePlayCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.offline.OfflineSubCourseFragment;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.model.CourseSchedule;
import com.zalvafen.ahgbjyv2.utils.Utils;
import com.zalvafen.ahgbjyv2.widget.DownLoadDialog;
import com.zalvafen.ahgbjyv2.widget.DownLoadDialogTest;
import com.zalvafen.ahgbjyv2.widget.MyJZVideoPlayerStandard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import cn.jzvd.JZVideoPlayer;
import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class OffLineCourseFragmentTest extends AppTest {

    /** The host's part for downloads, as DownLoadDialogTest has it. */
    @Before
    public void setUpDownloader() {
        DownLoadDialogTest.hostDownloader();
    }

    @After
    public void unbindDownloader() {
        // Paired with hostDownloader so every test starts with its own binding.
        DownLoadDialogTest.releaseDownloader();
    }

    /** Personal → 离线课程, in a newly started app. */
    static MainActivity openOfflineList() throws Exception {
        // A fresh activity each time, so the list is built anew from what is stored.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomBar) activity.findViewById(R.id.bottomBar)).selectTabWithId(R.id.tab_personal);
        await(() -> shown(activity, PersonalFragment.class) != null);
        // The personal page's entry is found and tapped by its text.
        tap(shown(activity, PersonalFragment.class).getView(), "离线课程");
        await(() -> shown(activity, OffLineCourseFragment.class) != null);
        return activity;
    }

    /** The shown child page of this class under the page. */
    static <T extends Fragment> T child(Fragment page, Class<T> type) {
        // Skips child pages whose view is not created yet, such as ViewPager pages not yet
        // reached. Returns null until one of the type has a view.
        for (Fragment f : page.getChildFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        return null;
    }

    static RecyclerView list(MainActivity activity) {
        return shown(activity, OffLineCourseFragment.class).getView().findViewById(R.id.recyclerView);
    }

    @Test
    public void failedDownloadOnMobileDataWaitsInTheListAndResumesThereOnWifi() throws Exception {
        // On mobile data the dialog's start still begins the download, which then stops short.
        DownLoadDialogTest.onNetwork(ConnectivityManager.TYPE_MOBILE);
        DownLoadDialog dialog = DownLoadDialogTest.openDialog(DownLoadDialogTest.openCourse("公文写作规范与技巧"));
        dialog.findViewById(R.id.start).performClick();
        File errors = new File(FileDownloadUtils.getDefaultSaveRootPath() + "/ahgb/downloadinfo");
        // errors.list() gives null while the folder does not exist, hence the null check. Three
        // entries there and an offline row for c2 mark the failed attempt.
        awaitRunning(() -> errors.list() != null && errors.list().length == 3 && offlineRow("c2") != null);
        assertEquals("0", offlineRow("c2").get("ok"));
        // With ok still "0", the first chapter's video has not been written.
        assertFalse(new File(dir("c2") + "ch1.mp4").exists());

        MainActivity onMobile = openOfflineList();
        // Opening the list on mobile data shows the Wi-Fi-only toast.
        assertTrue(ShadowToast.showedToast("请连接WIFI，离线缓存仅支持WIFI环境下载"));
        // An unfinished course's row shows a progress text. Tapping it only toasts and opens no
        // player.
        await(() -> row(list(onMobile), "进度:") != null);
        row(list(onMobile), "公文写作规范与技巧").performClick();
        assertTrue(ShadowToast.showedToast("请稍后，缓存未完成"));

        // On Wi-Fi, opening the list resumes the download. The row turns to the cached state, ok
        // becomes "1", and ch2.mp4 reaches its full 32 bytes.
        DownLoadDialogTest.onNetwork(ConnectivityManager.TYPE_WIFI);
        MainActivity activity = openOfflineList();
        await(() -> row(list(activity), "公文写作规范与技巧") != null);
        awaitRunning(() -> find(row(list(activity), "公文写作规范与技巧"), "缓存成功") != null);
        assertEquals("1", offlineRow("c2").get("ok"));
        assertEquals(32, new File(dir("c2") + "ch2.mp4").length());
    }

    @Test
    public void offlineCoursePlaysItsLocalFilesAndPersonalUploadsTheStudyTime() throws Exception {
        download("习近平新时代中国特色社会主义思想概论", "c1");
        MainActivity activity = openOfflineList();
        await(() -> row(list(activity), "缓存成功") != null);
        row(list(activity), "习近平新时代中国特色社会主义思想概论").performClick();
        // The chapter list is a child page of OfflinePlayCourseFragment; child returns it only
        // once its view exists.
        await(() -> child(shown(activity, OfflinePlayCourseFragment.class), OfflineSubCourseFragment.class) != null);
        View chapters = child(shown(activity, OfflinePlayCourseFragment.class), OfflineSubCourseFragment.class).getView();
        assertTrue(find(chapters, "本课程共2讲") != null);
        row(chapters.findViewById(R.id.recyclerView), "第一讲 时代背景").performClick();
        // The player's current URL is a local path, and that file must be the downloaded 32-byte
        // video.
        String playing = String.valueOf(((JZVideoPlayer) shown(activity, OfflinePlayCourseFragment.class).getView().findViewById(R.id.videoView)).getCurrentUrl());
        assertEquals(32, new File(playing).length());
        // Sleeping 2100 ms lets more than 2000 ms of play time pass. The back press then stores a
        // trace whose ccid joins course c1 and chapter ch1, with that cost.
        Thread.sleep(2100);
        activity.onBackPressed();
        List<Map<String, String>> traces = new SQLiteDB(RuntimeEnvironment.getApplication()).getUploadList();
        assertEquals("c1ch1", traces.get(0).get("ccid"));
        assertTrue(Long.parseLong(traces.get(0).get("cost")) >= 2000);

        // Opening the personal tab in a new activity must upload the pending traces, emptying the
        // upload list.
        Robolectric.buildActivity(MainActivity.class).setup().get().<BottomBar>findViewById(R.id.bottomBar).selectTabWithId(R.id.tab_personal);
        await(() -> new SQLiteDB(RuntimeEnvironment.getApplication()).getUploadList().isEmpty());
        // the server counted the seconds: the course file now carries the chapter's study length from coursedetail.do
        await(() -> Integer.parseInt(JSONObject.parseObject(Utils.readFile(dir("c1") + "course.dat"), CourseDetail.class).getChaper().get(0).getStudylen()) >= 2);
    }

    @Test
    public void offlineSlideAtThePlayTimeComesFromTheDownloadedFile() throws Exception {
        // Records every image address Picasso asks about. canHandleRequest returns false, so this
        // handler never loads anything and only the asked addresses matter. The list is
        // synchronized because Picasso may consult handlers off the main thread.
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).addRequestHandler(new RequestHandler() {
            @Override
            public boolean canHandleRequest(Request data) {
                asked.add(String.valueOf(data.uri));
                return false;
            }

            @Override
            public Result load(Request request, int networkPolicy) {
                return null;
            }
        }).build());
        download("习近平新时代中国特色社会主义思想概论", "c1");
        MainActivity activity = openOfflineList();
        await(() -> row(list(activity), "缓存成功") != null);
        row(list(activity), "习近平新时代中国特色社会主义思想概论").performClick();
        await(() -> shown(activity, OfflinePlayCourseFragment.class) != null);
        OfflinePlayCourseFragment play = shown(activity, OfflinePlayCourseFragment.class);
        ((ViewPager) play.getView().findViewById(R.id.contentViewPager)).setCurrentItem(3);
        await(() -> child(play, OfflineCoursewareFragment.class) != null);
        // the play time reaches the second slide's mark, as the page's timer reports it each second
        child(play, OfflineCoursewareFragment.class).changeBytime("00:01:00");
        awaitRunning(() -> asked.contains("file://" + dir("c1") + "c1ch1/ch1-2.png"));
    }

    @Test
    public void microCourseOpensItsLessonListAndDeleteRemovesIt() throws Exception {
        download("党史学习微课：红船精神", "c4");
        MainActivity activity = openOfflineList();
        await(() -> row(list(activity), "缓存成功") != null);
        row(list(activity), "党史学习微课：红船精神").performClick();
        await(() -> shown(activity, OfflineVKFragment.class) != null);
        View vk = shown(activity, OfflineVKFragment.class).getView();
        assertTrue(find(vk, "本课程共2讲") != null);
        // Tapping a lesson plays its local video, which must be the 32-byte file.
        row(vk.findViewById(R.id.recyclerView), "精神内涵").performClick();
        assertEquals(32, new File(String.valueOf(((JZVideoPlayer) vk.findViewById(R.id.videoView)).getCurrentUrl())).length());
        // Back from the micro-course page lands on the personal page, from which the list is
        // opened again.
        activity.onBackPressed();

        await(() -> shown(activity, PersonalFragment.class) != null);
        tap(shown(activity, PersonalFragment.class).getView(), "离线课程");
        await(() -> shown(activity, OffLineCourseFragment.class) != null && row(list(activity), "党史学习微课：红船精神") != null);
        // deleteall only asks; the dialog's delete button does the removal.
        row(list(activity), "党史学习微课：红船精神").findViewById(R.id.deleteall).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        // Deleting removes the stored record and the course folder, and the empty view appears
        // once no course is left.
        assertNull(offlineRow("c4"));
        assertFalse(new File(dir("c4")).exists());
        assertEquals(View.VISIBLE, shown(activity, OffLineCourseFragment.class).getView().findViewById(R.id.emptyView).getVisibility());
    }

    /** Downloads the micro-course c3 (网格划分, 网格员职责, 典型案例) with a schedule saved for this video, and opens it. */
    static View openMicroCourse(String catalogname) throws Exception {
        download("基层治理微课：网格化管理", "c3");
        // course.dat is rewritten with a schedule whose catalogname is a lesson's video path, so
        // the player resumes at that lesson. UTF-8 keeps the Chinese names intact.
        CourseDetail saved = JSONObject.parseObject(Utils.readFile(dir("c3") + "course.dat"), CourseDetail.class);
        CourseSchedule schedule = new CourseSchedule();
        schedule.setCatalogname(catalogname);
        saved.setCourseSchedule(schedule);
        Files.write(Paths.get(dir("c3") + "course.dat"), JSONObject.toJSONString(saved).getBytes(StandardCharsets.UTF_8));
        MainActivity activity = openOfflineList();
        await(() -> row(list(activity), "缓存成功") != null);
        row(list(activity), "基层治理微课：网格化管理").performClick();
        await(() -> shown(activity, OfflineVKFragment.class) != null);
        return shown(activity, OfflineVKFragment.class).getView();
    }

    @Test
    public void microCourseResumesAndPlaysOnPastALessonWithoutMedia() throws Exception {
        // the second lesson's video does not answer its probe, so the course is kept without it
        PlatformServer.failNext("/resources/course/c3/ch2.mp4", 404);
        // the schedule points at that lesson
        View vk = openMicroCourse("/course/c3/ch2.mp4");
        MyJZVideoPlayerStandard player = vk.findViewById(R.id.videoView);
        // The lesson whose video failed is still listed.
        assertTrue(row(vk.findViewById(R.id.recyclerView), "典型案例") != null);
        vk.findViewById(R.id.playerbtn).performClick();
        // Play starts from ch1 instead of the scheduled ch2, which has no file. After ch1
        // completes it skips to ch3, and completing ch3 ends the course with a toast.
        assertEquals(dir("c3") + "/ch1.mp4", String.valueOf(player.getCurrentUrl()));
        player.onAutoCompletion();
        assertEquals(dir("c3") + "/ch3.mp4", String.valueOf(player.getCurrentUrl()));
        player.onAutoCompletion();
        assertTrue(ShadowToast.showedToast("课程播放完成，自动退出"));
    }

    @Test
    public void microCourseResumedAtItsLastLessonEndsAfterIt() throws Exception {
        View vk = openMicroCourse("/course/c3/ch3.mp4");
        MyJZVideoPlayerStandard player = vk.findViewById(R.id.videoView);
        vk.findViewById(R.id.playerbtn).performClick();
        // Resumed at the last lesson, play starts at ch3. Its completion ends the course at once,
        // with no next lesson.
        awaitRunning(() -> String.valueOf(player.getCurrentUrl()).endsWith("/ch3.mp4"));
        player.onAutoCompletion();
        assertTrue(ShadowToast.showedToast("课程播放完成，自动退出"));
    }
}
