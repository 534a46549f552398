/*
 * Drives the two library web pages inside a running MainActivity and checks the address each
 * page's WebView was asked to load. The first test opens one page and presses back twice. It
 * declines the exit prompt the first time and confirms it the second, then expects the home page
 * back. The second test only checks the shape of the other page's address. Both tests reuse
 * NMainPageTest's home, pageUrl and tapInDialog helpers.
 */
package com.zalvafen.ahgbjyv2.fragment;

import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.home;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.pageUrl;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.tapInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends AppTest {

    @Test
    public void fangzhengLibraryOpensItsSiteAndLeavesOnlyWhenConfirmed() throws Exception {
        final MainActivity a = home();
        a.startFragment(new FangzhengWebViewFragment());
        await(() -> shown(a, FangzhengWebViewFragment.class) != null);
        assertEquals("https://iyuezhi.apabi.com/nr2kserver/wx/index?orgCode=YOUR_ORG_CODE", pageUrl(shown(a, FangzhengWebViewFragment.class)));
        a.onBackPressed();
        // Declining must keep the page, and the check below runs without waiting, so the fragment
        // has to still be shown right after the tap.
        tapInDialog("是否退出电子图书馆", "不退出");
        assertTrue(shown(a, FangzhengWebViewFragment.class) != null);
        a.onBackPressed();
        // Confirming the same prompt is what lets back leave; the test then waits for NMainPage to
        // come back.
        tapInDialog("是否退出电子图书馆", "退出");
        await(() -> shown(a, NMainPage.class) != null);
    }

    @Test
    public void toolBarLibraryOpensTheSignedJournalSite() throws Exception {
        final MainActivity a = home();
        a.startFragment(new ToolBarWebViewFragment());
        await(() -> shown(a, ToolBarWebViewFragment.class) != null);
        String url = pageUrl(shown(a, ToolBarWebViewFragment.class));
        // The cc value must be exactly 32 lowercase hex characters. The url is passed as the
        // failure message, so a mismatch prints the real address.
        assertTrue(url, url.matches("http://qikan\\.cqvip\\.com/ext/auto\\.aspx\\?id=YOUR_CQVIP_CUSTOMER_ID&cc=[0-9a-f]{32}"));
    }
}
