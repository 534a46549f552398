/*
 * Checks that MyStudyFragment loads the bundled page mstudy.html into its WebView and registers a
 * JavaScript bridge named "callandroid". The bridge's getToken gives a JWT carrying the stored
 * user id, and its getIP gives the portal address. The test then starts MyViewHistoryFragment and
 * checks that it resumes with no view at all. call() runs the bridge's no-argument methods by
 * reflection, since the bridge is reached only as an Object.
 */
package com.zalvafen.ahgbjyv2.fragment.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.network.JWTUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyStudyFragmentTest extends AppTest {

    @Test
    public void studyPageLoadsWithTheTokenBridgeAndViewHistoryIsBlank() throws Exception {
        storeSession();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // startFragment swaps the fragment in; the wait below covers the transaction running
        // later.
        activity.startFragment((MyStudyFragment) MyStudyFragment.newInstance());
        await(() -> shown(activity, MyStudyFragment.class) != null);
        WebView web = shown(activity, MyStudyFragment.class).getView().findViewById(R.id.webview);
        assertEquals("file:///android_asset/web/mstudy.html", shadowOf(web).getLastLoadedUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("callandroid");
        String token = (String) call(bridge, "getToken");
        // The token parses back with a null key. Its id is the session's user id, "u1001".
        assertEquals("u1001", JWTUtil.parseJWT(token, null).getId());
        assertEquals("http://mobile.portal.example", call(bridge, "getIP"));

        MyViewHistoryFragment history = (MyViewHistoryFragment) MyViewHistoryFragment.newInstance();
        activity.startFragment(history);
        // isResumed is polled because the start is asynchronous.
        await(history::isResumed);
        // A resumed fragment with a null view means the history page creates no view.
        assertNull(history.getView());
    }

    static Object call(Object bridge, String method) throws Exception {
        // getDeclaredMethod finds only methods declared on the bridge's own class, and
        // setAccessible lets it call them even when they are not public.
        java.lang.reflect.Method m = bridge.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(bridge);
    }
}
