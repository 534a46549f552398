/*
 * Tests the course download dialog end to end, and gives other tests static helpers.
 * hostDownloader and releaseDownloader bind and unbind FileDownloader's service around each test.
 * openCourse walks the course tab to a course, openDialog opens its dialog and waits for chapter
 * rows, and download does a full download. Results are read back from SQLiteDB's offline-course
 * row, whose "ok" turns "1" when done, and from files under dir(cid). The tests cover a full
 * download with cover, slides and course.dat, chapters left unticked and offered again, a slow
 * probe, and media given without a path or as a full https address.
 */
package com.zalvafen.ahgbjyv2.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.roughike.bottombar.BottomBar;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.fragment.CourseListFragment;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.course.SubCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.course.WeikeListFragment;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class DownLoadDialogTest extends AppTest {

    /**
     * The host's part: FileDownloader's service bound in this process as a device binds it, the manifest's
     * network-state permission granted as an install grants it, and the device on Wi-Fi with free storage.
     */
    @Before
    public void setUpDownloader() {
        hostDownloader();
    }

    /** As the process ends on a device: FileDownloader stops and lets go of this test's service, so the next test binds its own. */
    @After
    public void unbindDownloader() {
        // pauseAll comes first so running tasks stop before the service they report to is unbound.
        releaseDownloader();
    }

    public static void releaseDownloader() {
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().unBindService();
    }

    public static void hostDownloader() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent names SeparateProcessService, the class FileDownloader binds.
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        // Robolectric binds no real services, so the shadow application is told which binder to
        // hand out for this intent: the binder of a service built and created here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create().get().onBind(intent));
        // Both processes share one JVM here: the service's creation took over the message flow that,
        // in the app's own process, leads to its tasks.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // ShadowStatFs takes block count, free blocks and available blocks for the path. The root
        // gets 50000 free and available blocks so storage checks pass.
        ShadowStatFs.registerStats("/", 100000, 50000, 50000);
        // Reading the active network needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        onNetwork(ConnectivityManager.TYPE_WIFI);
    }

    public static void onNetwork(int type) {
        // The network is reported as connected, of the given type. A test may call this again to
        // switch, for example away from Wi-Fi.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Opens the course from the course tab, as the user does. */
    public static MainActivity openCourse(String courseName) throws Exception {
        storeSession();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomBar) activity.findViewById(R.id.bottomBar)).selectTabWithId(R.id.tab_course);
        // Polls until the course list, filled after its request, shows a row with this name.
        await(() -> row(shown(activity, CourseListFragment.class).getView().findViewById(R.id.recyclerView), courseName) != null);
        row(shown(activity, CourseListFragment.class).getView().findViewById(R.id.recyclerView), courseName).performClick();
        // The button exists only once a player or micro-course list has its view, so this wait
        // also covers the navigation.
        await(() -> downloadButton(activity) != null);
        return activity;
    }

    /** Taps the course player's download button; the dialog, once it lists the chapters. */
    public static DownLoadDialog openDialog(MainActivity activity) throws Exception {
        downloadButton(activity).performClick();
        // Both conditions are needed: the dialog appears before its chapters load, and an empty
        // list would give no rows to tick.
        await(() -> ShadowDialog.getLatestDialog() instanceof DownLoadDialog
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        return (DownLoadDialog) ShadowDialog.getLatestDialog();
    }

    /** Downloads every chapter of the course through its player's download dialog. */
    public static void download(String courseName, String cid) throws Exception {
        // awaitRunning, not await, waits for the download, and "ok" being "1" marks the whole
        // course done.
        openDialog(openCourse(courseName)).findViewById(R.id.start).performClick();
        awaitRunning(() -> offlineRow(cid) != null && "1".equals(offlineRow(cid).get("ok")));
    }

    /** The download button of the course player (LearnCourseFragment's chapter page) or of the micro-course list. */
    static View downloadButton(MainActivity activity) {
        // The micro-course list is checked first, so its button wins when both it and a player are
        // shown.
        WeikeListFragment weike = shown(activity, WeikeListFragment.class);
        if (weike != null) return weike.getView().findViewById(R.id.cachebtnall);
        LearnCourseFragment learn = shown(activity, LearnCourseFragment.class);
        if (learn == null) return null;
        // Null until a SubCourseFragment child has a view, which keeps the await in openCourse
        // polling.
        for (Fragment f : learn.getChildFragmentManager().getFragments())
            if (f instanceof SubCourseFragment && f.getView() != null) return f.getView().findViewById(R.id.cachebtnall);
        return null;
    }

    /** The list row showing this text, scrolling the list down to it. */
    public static View row(RecyclerView list, String text) {
        // RecyclerView binds only rows in view, so each position is scrolled to and the list laid
        // out at 1000 × 2000 before its holder is looked up. measure(0, 0) passes UNSPECIFIED
        // specs.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null && find(h.itemView, text) != null) return h.itemView;
        }
        return null;
    }

    /** The text view showing this text under v, or null. */
    public static TextView find(View v, String text) {
        // The whole text must match, not a part of it.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        // Depth-first, so the first match in child order is returned.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the item showing this text: the nearest view around it that listens for taps. */
    public static void tap(View root, String text) {
        // The text must be on screen and some ancestor must listen for taps; the climb from the
        // text view depends on both.
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    public static Map<String, String> offlineRow(String cid) {
        // Reads every offline-course row afresh on each call and returns the first whose id
        // matches, or null.
        for (Map<String, String> m : new SQLiteDB(RuntimeEnvironment.getApplication()).getAllOfflineCourse())
            if (cid.equals(m.get("id"))) return m;
        return null;
    }

    public static String dir(String cid) {
        // <save root>/ahgb/<cid>/, ending in a separator so file names can be appended directly.
        return FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "ahgb" + File.separator + cid + File.separator;
    }

    @Test
    public void startFetchesEveryChapterWithCoverAndSlidesForOffline() throws Exception {
        MainActivity activity = openCourse("习近平新时代中国特色社会主义思想概论");
        DownLoadDialog dialog = openDialog(activity);
        assertEquals("习近平新时代中国特色社会主义思想概论", ((TextView) dialog.findViewById(R.id.coursename)).getText().toString());
        dialog.findViewById(R.id.start).performClick();
        // The dialog's start works in the background, so the offline row is polled until "ok" is
        // "1".
        awaitRunning(() -> offlineRow("c1") != null && "1".equals(offlineRow("c1").get("ok")));
        // The dialog closes once the download starts.
        assertTrue(!dialog.isShowing());
        String dir = dir("c1");
        // Each chapter video is saved under its own file name with the 32 bytes the test server
        // sends.
        assertEquals(32, new File(dir + "ch1.mp4").length());
        assertEquals(32, new File(dir + "ch2.mp4").length());
        assertTrue(new File(dir + "courseimg.png").length() > 0);
        // Slides go into a sub-folder named by course id and chapter id, "c1ch1" here.
        assertTrue(new File(dir + "c1ch1/ch1-2.png").length() > 0);
        // course.dat holds the course detail as JSON, read back with fastjson.
        CourseDetail saved = JSONObject.parseObject(Utils.readFile(dir + "course.dat"), CourseDetail.class);
        assertEquals(2, saved.getChaper().size());
        // The saved media path stays relative as the course gave it.
        assertEquals("/ch2.mp4", saved.getChaper().get(1).getCourseMedia().get(0).getMediapath());

        downloadButton(activity).performClick();
        // With every chapter cached, the button only shows the toast and leaves no dialog open.
        await(() -> ShadowToast.showedToast("本课程所有章节已经缓存.") && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rowsStartTickedAndAnUntickedChapterIsOfferedAgainLater() throws Exception {
        MainActivity activity = openCourse("公文写作规范与技巧");
        DownLoadDialog dialog = openDialog(activity);
        View first = row(dialog.findViewById(R.id.recyclerView), "公文格式");
        View second = row(dialog.findViewById(R.id.recyclerView), "请示与报告");
        // Rows start ticked; a tap on a row toggles its tick.
        assertTrue(((CheckBox) second.findViewById(R.id.item_cb)).isChecked());
        first.performClick();
        second.performClick();
        // With both rows unticked, start refuses with a toast and begins nothing.
        dialog.findViewById(R.id.start).performClick();
        assertTrue(ShadowToast.showedToast("请选择要离线观看的课程"));
        first.performClick();
        dialog.findViewById(R.id.start).performClick();
        awaitRunning(() -> offlineRow("c2") != null && "1".equals(offlineRow("c2").get("ok")));
        // Only the re-ticked first chapter was fetched.
        assertFalse(new File(dir("c2") + "ch2.mp4").exists());

        dialog = openDialog(activity);
        // Reopened, the dialog lists only the chapter not yet cached.
        assertEquals(1, ((RecyclerView) dialog.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        dialog.findViewById(R.id.start).performClick();
        awaitRunning(() -> new File(dir("c2") + "ch2.mp4").length() == 32);
        CourseDetail saved = JSONObject.parseObject(Utils.readFile(dir("c2") + "course.dat"), CourseDetail.class);
        // course.dat still lists both chapters in order after the second download, so that
        // download does not leave only its own chapter in the file.
        assertEquals("c2ch1", saved.getChaper().get(0).getId());
        assertEquals("c2ch2", saved.getChaper().get(1).getId());
    }

    @Test
    public void aProbeAnsweredAfterThreeSecondsStillHasItsFileFetchedAndListed() throws Exception {
        DownLoadDialog dialog = openDialog(openCourse("公文写作规范与技巧"));
        // a slow network: the probe of the second chapter's video is answered after four seconds
        dialog.client = new OkHttpClient.Builder().addInterceptor(chain -> {
            // Delays only the second chapter's video, four seconds, longer than the three seconds
            // the test name allows a probe.
            if (chain.request().url().encodedPath().endsWith("/ch2.mp4")) {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    // Interceptor.intercept may throw only IOException, so the interruption is
                    // wrapped.
                    throw new RuntimeException(e);
                }
            }
            return chain.proceed(chain.request());
        }).build();
        dialog.findViewById(R.id.start).performClick();
        awaitRunning(() -> offlineRow("c2") != null && "1".equals(offlineRow("c2").get("ok")));
        assertEquals(32, new File(dir("c2") + "ch2.mp4").length());
        CourseDetail saved = JSONObject.parseObject(Utils.readFile(dir("c2") + "course.dat"), CourseDetail.class);
        assertEquals("/ch2.mp4", saved.getChaper().get(1).getCourseMedia().get(0).getMediapath());
    }

    @Test
    public void aMediaWithoutPathIsPassedOverAndAnHttpsAddressIsFetchedAsGiven() throws Exception {
        DownLoadDialog dialog = openDialog(openCourse("公文写作规范与技巧"));
        // Synchronized because OkHttp runs the interceptor on its own threads while the test
        // thread reads the list.
        List<String> probed = Collections.synchronizedList(new ArrayList<>());
        dialog.client = new OkHttpClient.Builder().addInterceptor(chain -> {
            probed.add(chain.request().url().toString());
            return chain.proceed(chain.request());
        }).build();
        // as the server may send them: the first chapter's video at a full https address, the second's without a path
        dialog.cachedata.getChaper().get(0).getCourseMedia().get(0).setMediapath("https://www.course-portal.example/resources/course/c2/ch1.mp4");
        dialog.cachedata.getChaper().get(1).getCourseMedia().get(0).setMediapath(null);
        // cachedata was changed before this tap, so the dialog reads the altered paths when it
        // starts.
        dialog.findViewById(R.id.start).performClick();
        awaitRunning(() -> offlineRow("c2") != null && "1".equals(offlineRow("c2").get("ok")));
        // The https address is requested exactly as given, not joined to the server address.
        assertTrue(probed.contains("https://www.course-portal.example/resources/course/c2/ch1.mp4"));
        // The file name comes from the end of the address, so the chapter still saves as ch1.mp4.
        assertEquals(32, new File(dir("c2") + "ch1.mp4").length());
    }
}
