/*
 * Tests the home page NMainPage shown by MainActivity, and supplies helpers that other page tests
 * import. home writes a login into the LOGIN_INFOS preferences before building the activity, so
 * the page loads as that user. view, row and text read the page's RecyclerViews, and withText and
 * webView search view trees depth-first. pageUrl reads a WebView's last requested address through
 * Robolectric's shadow, and dialogWith and tapInDialog find shown dialogs and press their buttons.
 * The tests cover loaded content, banner, grid and course taps, clipboard share codes, login on
 * demand, the offline case and the top menu.
 */
package com.zalvafen.ahgbjyv2.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stx.xmarqueeview.XMarqueeView;
import com.youth.banner.Banner;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.fragment.course.WeikeListFragment;
import com.zalvafen.ahgbjyv2.fragment.exam.OtherExamFragment;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.utils.GzipUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NMainPageTest extends AppTest {

    /** The home page of MainActivity, with the session of this seed user. */
    public static MainActivity home(String uid, String account) throws Exception {
        // commit() writes synchronously, so the uid, account and fixed APPUUID are stored before
        // the activity is built and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN_INFOS", Context.MODE_PRIVATE).edit()
                .putString("UID", uid).putString("APPUUID", "5f0c3c1e-7a52-4d1b-9a77-0c1e2b3a4d5f")
                .putString("USERACCOUNT", account).commit();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // home returns only once NMainPage is shown, so callers can read its views directly.
        await(() -> shown(activity, NMainPage.class) != null);
        return activity;
    }

    /**
     * Default seed user, uid u1001.
     */
    public static MainActivity home() throws Exception {
        return home("u1001", "zhangsan");
    }

    public static View view(MainActivity a, int id) {
        return shown(a, NMainPage.class).getView().findViewById(id);
    }

    /**
     * Rows are bound only after layout and data arrive, and findViewHolderForAdapterPosition gives
     * null until then. Waiting on a position past the loaded data therefore never succeeds.
     */
    public static RecyclerView.ViewHolder row(final RecyclerView list, final int position) throws Exception {
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * The cast means id must name a TextView inside the row.
     */
    public static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    /** The view showing this text, searched depth-first. */
    public static View withText(View v, String text) {
        // Matches the whole text exactly. With duplicates, the first match in depth-first child
        // order wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * First WebView found depth-first in child order, or null when the tree has none.
     */
    public static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The address the page's WebView was asked to load. */
    public static String pageUrl(Fragment page) {
        // Returns the last URL passed to loadUrl, as recorded by Robolectric's WebView shadow.
        return shadowOf(webView(page.getView())).getLastLoadedUrl();
    }

    /** The shown dialog with this text, or null. */
    public static Dialog dialogWith(String text) {
        // ShadowDialog lists every dialog that was shown; the isShowing check skips those
        // dismissed since.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && withText(d.getWindow().getDecorView(), text) != null) return d;
        }
        return null;
    }

    /**
     * The dialog is found by any text it shows, and the button by its exact text. If no such
     * button exists, withText returns null and performClick throws a NullPointerException.
     */
    public static void tapInDialog(String dialogText, String button) throws Exception {
        await(() -> dialogWith(dialogText) != null);
        withText(dialogWith(dialogText).getWindow().getDecorView(), button).performClick();
    }

    /**
     * Assumes one back press returns home, so it fits only pages opened straight from the home
     * page.
     */
    public static void back(final MainActivity a) throws Exception {
        a.onBackPressed();
        await(() -> shown(a, NMainPage.class) != null);
    }

    @Test
    public void homeShowsBannerNoticesClassesColumnsAndCourses() throws Exception {
        final MainActivity a = home();
        final Banner banner = (Banner) view(a, R.id.banner);
        // Banner keeps its page views in the private field mPages, read by reflection. Seven pages
        // are expected, one per destination walked in bannerTapOpensThePageOfItsType.
        await(() -> ((List<?>) ReflectionHelpers.getField(banner, "mPages")).size() == 7);
        final XMarqueeView marquee = (XMarqueeView) view(a, R.id.upview2);
        // One marquee child per scrolling notice line; there are two, and the first shows the
        // notice title checked below.
        await(() -> marquee.getChildCount() == 2);
        assertEquals("平台系统维护公告", ((TextView) marquee.getChildAt(0).findViewById(R.id.marquee_tv_one)).getText().toString());

        RecyclerView classes = (RecyclerView) view(a, R.id.ztbRecyclerView);
        assertEquals("学习贯彻党的二十大精神专题班", text(row(classes, 0), R.id.tcname));
        // Positions 0 and 2 are checked, so at least three special classes must be loaded.
        assertEquals("处级干部任职培训班", text(row(classes, 2), R.id.tcname));
        assertEquals("进行中", text(row(classes, 0), R.id.zt));
        // The date label joins start and end dates with " 至 ".
        assertEquals("2024-01-01 至 2099-12-31", text(row(classes, 0), R.id.tcdate));
        // row waits until position 1 exists, so the item count below is read after the list is
        // filled.
        row((RecyclerView) view(a, R.id.zlRecyclerView), 1);
        assertEquals(2, ((RecyclerView) view(a, R.id.zlRecyclerView)).getAdapter().getItemCount());
        RecyclerView courses = (RecyclerView) view(a, R.id.courseRecyclerView);
        assertEquals("1.0学时", text(row(courses, 0), R.id.xf));
        // The home course grid shows exactly five courses.
        assertEquals(5, courses.getAdapter().getItemCount());
    }

    @Test
    public void courseGridOpensMicroCoursesInTheirListAndOthersInThePlayer() throws Exception {
        final MainActivity a = home();
        RecyclerView courses = (RecyclerView) view(a, R.id.courseRecyclerView);
        // Position 1 is the micro course c3 and opens WeikeListFragment; position 0 is c5 and
        // opens LearnCourseFragment.
        row(courses, 1).itemView.performClick();
        await(() -> shown(a, WeikeListFragment.class) != null);
        assertEquals("c3", shown(a, WeikeListFragment.class).getArguments().getString("cid"));
        back(a);
        row((RecyclerView) view(a, R.id.courseRecyclerView), 0).itemView.performClick();
        await(() -> shown(a, LearnCourseFragment.class) != null);
        assertEquals("c5", shown(a, LearnCourseFragment.class).getArguments().getString("cid"));
    }

    @Test
    public void bannerTapOpensThePageOfItsType() throws Exception {
        // lisi already belongs to the class of the thematic-class banner, so the walk changes no membership.
        final MainActivity a = home("u1002", "lisi");
        // ReflectionHelpers.getField is generic, so the field is taken directly as the list of
        // page views.
        final List<View> pages = ReflectionHelpers.getField(view(a, R.id.banner), "mPages");
        await(() -> pages.size() == 7);

        // Banner index to destination: 0 course c1, 1 notice n1, 2 special class sp1, 3 thematic
        // class detail, 4 OtherExamFragment, 5 an external page, 6 the type 10 ueDetail page.
        // back(a) returns home between taps.
        pages.get(0).performClick();
        await(() -> shown(a, LearnCourseFragment.class) != null);
        assertEquals("c1", shown(a, LearnCourseFragment.class).getArguments().getString("cid"));
        back(a);
        pages.get(1).performClick();
        await(() -> shown(a, WebViewFragment.class) != null);
        assertEquals(AppClient.HOST + "/api/noticedetail.do?id=n1", pageUrl(shown(a, WebViewFragment.class)));
        back(a);
        pages.get(2).performClick();
        await(() -> shown(a, WebViewFragment.class) != null);
        assertEquals(AppClient.HOST + "/api/specialclass/index.do?id=sp1", pageUrl(shown(a, WebViewFragment.class)));
        back(a);
        pages.get(3).performClick();
        await(() -> shown(a, ThematicClassDetailFragment.class) != null);
        final TextView score = shown(a, ThematicClassDetailFragment.class).getView().findViewById(R.id.tcscore);
        // The score arrives with the detail's own load, so the test waits for the text instead of
        // asserting at once.
        await(() -> "2.0".equals(score.getText().toString()));
        back(a);
        pages.get(4).performClick();
        await(() -> shown(a, OtherExamFragment.class) != null);
        back(a);
        pages.get(5).performClick();
        await(() -> shown(a, WebViewFragment.class) != null);
        assertEquals("http://www.learning.example/zt/index.html", pageUrl(shown(a, WebViewFragment.class)));
        back(a);
        pages.get(6).performClick();
        await(() -> shown(a, ControlBarWorkViewFragment.class) != null);
        assertEquals(AppClient.HOST + "/api/page/ueDetail.do?type=10&id=gjzx", pageUrl(shown(a, ControlBarWorkViewFragment.class)));
    }

    /**
     * Puts a plain-text clip labelled "Label" on the application clipboard. The tests then start
     * or resume MainActivity so it sees the clip.
     */
    public static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Label", text));
    }

    /**
     * Share code for course c2: the prompt text with the course name in brackets, then the Base64
     * of the id compressed by GzipUtils.compress. Base64.DEFAULT ends its output with a newline,
     * and that newline is part of what is compressed.
     */
    static final String SHARED = "复制口令打开安徽干部教育在线app可查看[公文写作规范与技巧]"
            + GzipUtils.compress(Base64.encodeToString("c2".getBytes(), Base64.DEFAULT));

    @Test
    public void courseSharedThroughTheClipboardOpensAfterConfirming() throws Exception {
        copy(SHARED);
        final MainActivity a = home();
        // The dialog text is matched exactly, including the \r\n between the question and the
        // bracketed name.
        await(() -> dialogWith("是否进入\r\n[公文写作规范与技巧]课程学习?") != null);
        // The same dialog is found again by its title text, and the accept button is tapped.
        tapInDialog("课程分享", "去学习");
        await(() -> shown(a, LearnCourseFragment.class) != null);
        assertEquals("c2", shown(a, LearnCourseFragment.class).getArguments().getString("cid"));
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // After accepting, the clipboard must hold empty text instead of the share code.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void ownShareCodeAndOtherTextsOfferNoCourseButAFriendsCodeDoes() throws Exception {
        // SHAREINFO holds the same code as the clipboard, marking it as this user's own share, so
        // no prompt is expected for it. It is reset before the last assertion so a failure does
        // not leave the static value set for later tests.
        AppClient.SHAREINFO = SHARED;
        copy(SHARED);
        storeSession();
        final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> shown(c.get(), NMainPage.class) != null);
        // The text has the prompt prefix but no bracketed name and no code, so it must not offer a
        // course either.
        copy("复制口令打开安徽干部教育在线app可查看课程");
        // pause then resume makes the activity look at the clipboard again. Idling the main looper
        // runs whatever that posted before the check.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialogWith("课程分享"));
        // A code for a different course, c5, must now bring up the prompt.
        copy("复制口令打开安徽干部教育在线app可查看[数字政府建设导论]" + GzipUtils.compress(Base64.encodeToString("c5".getBytes(), Base64.DEFAULT)));
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        AppClient.SHAREINFO = null;
        assertTrue(dialogWith("是否进入\r\n[数字政府建设导论]课程学习?") != null);
    }

    @Test
    public void gridOpensTeachingPlanCoursesForumAndLibrary() throws Exception {
        final MainActivity a = home();
        final RecyclerView grid = (RecyclerView) view(a, R.id.recyclerView);
        assertEquals("教学计划", text(row(grid, 0), R.id.item_name));
        row(grid, 0).itemView.performClick();
        await(() -> shown(a, WebViewFragment.class) != null);
        // The address carries userid U1001, upper case, while the stored uid is u1001.
        assertEquals(AppClient.HOST + "/api/techingplan.do?userid=U1001", pageUrl(shown(a, WebViewFragment.class)));
        back(a);
        row((RecyclerView) view(a, R.id.recyclerView), 1).itemView.performClick();
        await(() -> shown(a, CourseListFragment.class) != null);
        back(a);
        row((RecyclerView) view(a, R.id.recyclerView), 2).itemView.performClick();
        await(() -> shown(a, ForumFragment.class) != null);
        back(a);
        row((RecyclerView) view(a, R.id.recyclerView), 3).itemView.performClick();
        await(() -> shown(a, LibraryListFragment.class) != null);
    }

    @Test
    public void withoutSessionAGridItemAsksToLogInAndThenOpens() throws Exception {
        // Only a remembered user name is stored and no LOGIN_INFOS session. A grid tap therefore
        // leads to LoginFragment first, with the account filled in from this name.
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTING_Infos", Context.MODE_PRIVATE).edit()
                .putString("userNameText", "zhangsan").commit();
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(a, NMainPage.class) != null);
        row((RecyclerView) view(a, R.id.recyclerView), 0).itemView.performClick();
        await(() -> shown(a, LoginFragment.class) != null);
        View login = shown(a, LoginFragment.class).getView();
        ((TextView) login.findViewById(R.id.passwd)).setText("Study2024");
        login.findViewById(R.id.loginbtn).performClick();
        await(() -> shown(a, WebViewFragment.class) != null);
        // After login the original tap goes on to the same teaching-plan address a logged-in user
        // gets.
        assertEquals(AppClient.HOST + "/api/techingplan.do?userid=U1001", pageUrl(shown(a, WebViewFragment.class)));
    }

    @Test
    public void offlineBannerAndGridTapsOnlyShowAToast() throws Exception {
        final MainActivity a = home();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        final List<View> pages = ReflectionHelpers.getField(view(a, R.id.banner), "mPages");
        await(() -> pages.size() == 7);
        pages.get(0).performClick();
        // Banner and grid taps show different offline toasts.
        assertTrue(ShadowToast.showedToast("没有网络连接,请连接网络或使用离线学习功能"));
        row((RecyclerView) view(a, R.id.recyclerView), 1).itemView.performClick();
        assertTrue(ShadowToast.showedToast("没有联网,请使用离线课程功能"));
        // Running pending main-looper work before the check proves neither tap queued a page
        // change; home is still shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(a, NMainPage.class) != null);
    }

    @Test
    public void topMenuSearchOpensTheSearchPage() throws Exception {
        final MainActivity a = home();
        a.findViewById(R.mipmap.menu_icon).performClick();
        // The menu is the latest PopupWindow the application showed. Its content is a LinearLayout
        // whose first child is the search entry.
        LinearLayout menu = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(withText(menu.getChildAt(0), "搜索") != null);
        menu.getChildAt(0).performClick();
        await(() -> shown(a, SearchFragment.class) != null);
    }
}
