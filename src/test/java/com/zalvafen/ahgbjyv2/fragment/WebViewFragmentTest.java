/*
 * Drives the JavaScript bridge that a page inside WebViewFragment calls, and checks that each
 * bridge method either opens the right native screen or returns the right data. Every test first
 * stores a session and builds a MainActivity through start. It then calls open, which shows the
 * fragment, waits for it to resume and returns the AndroidInterface registered under "android".
 * The tests call bridge methods on that object directly, as the page's script would, and then
 * await the fragment or toast that results. open reads the activity field, so start must run
 * before it.
 */
package com.zalvafen.ahgbjyv2.fragment;

import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.firstWebView;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.fragment.course.WeikeListFragment;
import com.zalvafen.ahgbjyv2.fragment.personal.CertificateListFragment;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.utils.AndroidInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.jsonwebtoken.Claims;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest extends AppTest {

    /**
     * The page every test opens; open asserts it is exactly the URL the WebView loaded.
     */
    static final String PAGE = "http://mobile.portal.example/api/thematicclass/tctemplate/t2.do?t=1";
    /**
     * Set by start and read by open and by every shown lookup, so it is null until start runs.
     */
    MainActivity activity;

    /** A class's web template as the thematic class list opens it; its bridge "android". */
    AndroidInterface open(String url) throws Exception {
        WebViewFragment page = WebViewFragment.newInstance(url, true);
        activity.startFragment(page);
        // Until the fragment resumes, its view and WebView may not exist yet, and the lookups
        // below would fail.
        await(() -> page.isResumed());
        // Checking the loaded URL first ties the interface fetched below to this page and not to
        // an earlier WebView.
        assertEquals(url, shadowOf(firstWebView(page.getView())).getLastLoadedUrl());
        return (AndroidInterface) shadowOf(firstWebView(page.getView())).getJavascriptInterface("android");
    }

    void start() throws Exception {
        // The session is stored before the activity is built, so the token checks below find the
        // user u1001.
        storeSession();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void courseLinksOpenTheCoursePlayers() throws Exception {
        start();
        AndroidInterface android = open(PAGE);
        // The second argument picks the screen: "0" opens LearnCourseFragment and "1" opens
        // WeikeListFragment, each with the course id under "cid".
        android.playcourse("c1", "0");
        await(() -> shown(activity, LearnCourseFragment.class) != null);
        assertEquals("c1", shown(activity, LearnCourseFragment.class).getArguments().getString("cid"));
        android.playcourse("c4", "1");
        await(() -> shown(activity, WeikeListFragment.class) != null);
        assertEquals("c4", shown(activity, WeikeListFragment.class).getArguments().getString("cid"));
        // callAndroid takes only an id and lands on the regular course player, as playcourse does
        // with "0".
        android.callAndroid("c2");
        await(() -> shown(activity, LearnCourseFragment.class) != null);
        assertEquals("c2", shown(activity, LearnCourseFragment.class).getArguments().getString("cid"));
    }

    @Test
    public void tokensAndThematicClassInfoForThePage() throws Exception {
        start();
        AndroidInterface android = open(PAGE);
        // encryption returns a JWT. Its id is the signed-in user, and its subject is the given
        // JSON with "a_t" and "appcustomeruuid" added next to "tid".
        Claims claims = JWTUtil.parseJWT(android.encryption("{\"tid\":\"t2\"}"), null);
        assertEquals("u1001", claims.getId());
        JSONObject sent = JSON.parseObject(claims.getSubject());
        assertEquals("t2", sent.getString("tid"));
        assertEquals(1, sent.getIntValue("a_t"));
        assertEquals("5f0c3c1e-7a52-4d1b-9a77-0c1e2b3a4d5f", sent.getString("appcustomeruuid"));

        // getTcInfo returns nothing itself; its result arrives later through getTcInfoData, so the
        // test polls until "title" appears before it reads the fields.
        android.getTcInfo("t3");
        await(() -> JSON.parseObject(android.getTcInfoData()).containsKey("title"));
        JSONObject info = JSON.parseObject(android.getTcInfoData());
        assertEquals("处级干部任职培训班", info.getString("title"));
        assertEquals("2024-02-01 至 2099-12-31", info.getString("khsj"));
        assertEquals("未通过", info.getString("status"));
        assertEquals("0", info.getString("xxwc"));
    }

    @Test
    public void newPageClosesAndCertificatesOpen() throws Exception {
        start();
        AndroidInterface android = open(PAGE);
        // Kept so the test can prove that closepage returns to this same instance and not to a new
        // one.
        WebViewFragment first = shown(activity, WebViewFragment.class);
        String help = "http://mobile.portal.example/api/help/helpDetail.do?id=h2";
        // newpage stacks a second WebViewFragment for the URL instead of loading it in the current
        // one.
        android.newpage(help);
        // Both conditions are needed: just after newpage the shown fragment can still be first,
        // and during the transition none may be shown.
        await(() -> shown(activity, WebViewFragment.class) != first && shown(activity, WebViewFragment.class) != null);
        WebViewFragment second = shown(activity, WebViewFragment.class);
        assertEquals(help, shadowOf(firstWebView(second.getView())).getLastLoadedUrl());
        ((AndroidInterface) shadowOf(firstWebView(second.getView())).getJavascriptInterface("android")).closepage("");
        await(() -> shown(activity, WebViewFragment.class) == first);

        // jumpcertificate opens the certificate list; the test waits until the list holds exactly
        // one row.
        android.jumpcertificate();
        await(() -> shown(activity, CertificateListFragment.class) != null);
        RecyclerView certs = shown(activity, CertificateListFragment.class).getView().findViewById(R.id.recyclerView);
        await(() -> certs.getAdapter().getItemCount() == 1);
    }

    @Test
    public void joiningAClassOpensItAndItsExamWaitsForTheHours() throws Exception {
        start();
        AndroidInterface android = open(PAGE);
        // jointc opens the class detail with the class id under "id".
        android.jointc("t3");
        await(() -> shown(activity, ThematicClassDetailFragment.class) != null);
        assertEquals("t3", shown(activity, ThematicClassDetailFragment.class).getArguments().getString("id"));
        // joinExam on the same class is answered with a toast saying that 1.5 study hours are
        // still to be completed.
        android.joinExam("t3", "");
        await(() -> ShadowToast.showedToast("您尚未完成1.5学时的课程学习"));
    }
}
