/*
 * Robolectric tests for the personal tab of MainActivity and the help pages reached from it, plus
 * static view helpers that other tests import. Each test builds a fresh MainActivity, selects the
 * personal tab through openPersonal, and then drives rows, dialogs and list items by their visible
 * text rather than by position. Network loss is simulated by clearing the active network info on
 * the ConnectivityManager shadow before the next activity is built or the next row is clicked.
 * Order within a test therefore matters: the online pass must finish and write its cache before
 * the offline pass reads it.
 */
package com.zalvafen.ahgbjyv2.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.roughike.bottombar.BottomBar;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.AdminActivity;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalFragmentTest extends AppTest {

    /** MainActivity's personal tab, selected. */
    public static PersonalFragment openPersonal(MainActivity activity) throws Exception {
        ((BottomBar) activity.findViewById(R.id.bottomBar)).selectTabWithId(R.id.tab_personal);
        // Selecting the tab does not attach the fragment at once, so the test waits for it before
        // the second lookup returns it.
        await(() -> shown(activity, PersonalFragment.class) != null);
        return shown(activity, PersonalFragment.class);
    }

    /** The Personal row with this text, clicked. */
    public static void clickRow(PersonalFragment personal, String text) {
        clickRow((ViewGroup) personal.getView().findViewById(R.id.groupListView), text);
    }

    /**
     * Only the direct children of the list are treated as rows, and hasText searches each row in
     * depth. The first matching row is clicked, so with duplicate texts the earliest row wins.
     * When no row matches, the method throws an AssertionError that names the missing text.
     */
    public static void clickRow(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ViewGroup && hasText((ViewGroup) row, text)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * This is a depth-first search of the view tree. contentEquals compares the CharSequence from
     * getText by content, so styled text still matches. A group with no children returns false.
     */
    static boolean hasText(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
            if (v instanceof ViewGroup && hasText((ViewGroup) v, text)) return true;
        }
        return false;
    }

    /** The texts of view id in all the list's rows, scrolling each into view. */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> all = new ArrayList<>();
        // The loop runs over adapter positions, not attached children, so rows that are off screen
        // are reached through item, which scrolls and lays them out. The cast fails if id is not a
        // TextView in every row.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            all.add(((TextView) item(list, i).findViewById(id)).getText().toString());
        }
        return all;
    }

    /** The list row whose view id shows this text, scrolled into view; null if none. */
    public static View row(RecyclerView list, int id, String text) {
        // indexOf gives the first row with the text, so duplicates resolve to the earliest one. A
        // result of -1 becomes null, which callers use as an await condition.
        int i = texts(list, id).indexOf(text);
        return i < 0 ? null : item(list, i);
    }

    public static View item(RecyclerView list, int i) {
        // A view holder exists only for positions that have been laid out. The explicit measure at
        // the list's current size and the layout in place bind position i without waiting for a
        // frame. If i still has no holder afterwards, the last line throws a NullPointerException.
        if (list.findViewHolderForAdapterPosition(i) == null) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Clicks the button with this text in the dialog last shown. */
    public static void clickDialogButton(String text) {
        // Buttons are looked for among the touchable views of the latest dialog's decor view. When
        // no button has the text, the method throws an AssertionError that names it.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (View v : root.getTouchables()) {
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    static String text(PersonalFragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePlanAndCreditHoursAndKeepsThemForOffline() throws Exception {
        // In the online pass, the training-time text is awaited by its prefix before any field is
        // checked. The test then waits for the user-info file under the download root, which the
        // offline pass reads back.
        storeSession();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PersonalFragment personal = openPersonal(activity);
        await(() -> text(personal, R.id.khsj).startsWith("培训时间:"));
        assertEquals("培训时间:2024-01-01至2099-12-31", text(personal, R.id.khsj));
        assertEquals("学时要求:4学时(必修学时占比≥50%)", text(personal, R.id.learncount));
        assertEquals("0.0", text(personal, R.id.studyscore));
        File cache = new File(FileDownloadUtils.getDefaultSaveRootPath() + "/ahgb/USERINFO.dat");
        await(cache::exists);
        // settle gives the pending replies a second to arrive, so the absence of the admin button,
        // looked up by the mipmap id it is given, is not checked too early.
        settle();
        assertNull(personal.getView().findViewById(R.mipmap.mgruser));

        // With no active network, the second activity takes the offline path and fills its fields
        // from the cached file. The credit line differs between the two passes: online it shows
        // the bare value 0.0, offline the full sentence with the required and elective split.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        PersonalFragment cached = openPersonal(offline);
        await(() -> text(cached, R.id.khsj).startsWith("培训时间:"));
        assertEquals("获得学时:0.0学时(必修0.0学时 选修0.0学时)", text(cached, R.id.studyscore));
        assertEquals("学时要求:4学时(必修学时占比≥50%)", text(cached, R.id.learncount));
    }

    @Test
    public void offlineStudyTimeTheServerRefusesStillClosesTheUploadDialog() throws Exception {
        storeSession();
        SQLiteDB db = new SQLiteDB(RuntimeEnvironment.getApplication());
        // A trace is started and stopped for a chapter id the server does not know, which leaves
        // one offline study record. Opening the tab shows the upload dialog. The dialog must close
        // even though the record stays in the upload list, so its size is still 1.
        db.startTrace("t-gone", "c1", "no-such-chapter");
        db.stopTrace("t-gone");
        openPersonal(Robolectric.buildActivity(MainActivity.class).setup().get());
        await(() -> hasText((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), "检测到离线学习记录\r\n 正在上报，请稍等"));
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, db.getUploadList().size());
    }

    @Test
    public void adminGetsTheAdminButton() throws Exception {
        // Only the stored account value sets this login apart from storeSession. The admin button
        // appears asynchronously, and clicking it queues an AdminActivity start that the activity
        // shadow reports.
        RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN_INFOS", Context.MODE_PRIVATE).edit()
                .putString("UID", "u9001").putString("APPUUID", "5f0c3c1e-7a52-4d1b-9a77-0c1e2b3a4d5f")
                .putString("REALNAME", "王管理").putString("USERACCOUNT", "admin").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PersonalFragment personal = openPersonal(activity);
        await(() -> personal.getView().findViewById(R.mipmap.mgruser) != null);
        personal.getView().findViewById(R.mipmap.mgruser).performClick();
        assertEquals(AdminActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpListOpensTheHelpPage() throws Exception {
        storeSession();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickRow(openPersonal(activity), "学习帮助");
        // The help list loads asynchronously, so the row is awaited and then looked up again to be
        // clicked. The WebView is found by walking the view tree of the WebViewFragment.
        await(() -> row(shown(activity, HelpFragment.class).getView().findViewById(R.id.recyclerView), R.id.notice_title, "如何找回登录密码") != null);
        row(shown(activity, HelpFragment.class).getView().findViewById(R.id.recyclerView), R.id.notice_title, "如何找回登录密码").performClick();
        await(() -> shown(activity, WebViewFragment.class) != null);
        WebView web = firstWebView(shown(activity, WebViewFragment.class).getView());
        assertEquals("http://mobile.portal.example/api/help/helpDetail.do?id=h1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void helpLoadMoreThatFailsAsksForThatPageAgain() throws Exception {
        storeSession();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickRow(openPersonal(activity), "学习帮助");
        await(() -> row(shown(activity, HelpFragment.class).getView().findViewById(R.id.recyclerView), R.id.notice_title, "如何找回登录密码") != null);
        HelpFragment help = shown(activity, HelpFragment.class);
        RefreshLayout refresh = help.getView().findViewById(R.id.refreshLayout);
        // failNext arranges a 500 reply for the next help-list call. After the first load-more,
        // the page field is awaited at 1, so the page that failed is requested again by the second
        // load-more. That second load-more ends with the all-shown toast.
        PlatformServer.failNext("/api/help/helpList.do", 500);
        assertTrue(refresh.autoLoadMore());
        await(() -> (int) ReflectionHelpers.getField(help, "page") == 1);
        assertTrue(refresh.autoLoadMore());
        await(() -> ShadowToast.showedToast("已显示所有帮助"));
    }

    @Test
    public void clearCacheReportsSuccessAndOfflineAsksFirst() throws Exception {
        storeSession();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PersonalFragment personal = openPersonal(activity);
        clickRow(personal, "缓存清理");
        // When online, clearing the cache reports success straight away.
        await(() -> ShadowToast.showedToast("缓存清理成功."));

        // The toast record is reset so that the earlier success cannot satisfy the offline await.
        ShadowToast.reset();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // When offline, a confirmation dialog appears first, and its clear button must be clicked
        // before the success toast shows.
        clickRow(personal, "缓存清理");
        clickDialogButton("清理");
        await(() -> ShadowToast.showedToast("缓存清理成功."));
    }

    /** Lets the replies still under way arrive (one second), for checks that something did not happen. */
    public static void settle() throws Exception {
        // The test polls await with an always-true condition for one wall-clock second, so the
        // work await processes between polls gets repeated chances to run.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) await(() -> true);
    }

    /**
     * The search is depth-first and returns the first WebView in child order, or null when the
     * tree holds none.
     */
    public static WebView firstWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = firstWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
