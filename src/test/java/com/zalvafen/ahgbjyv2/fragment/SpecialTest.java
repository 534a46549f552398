/*
 * Tests that both routes to a column page open a WebViewFragment on the special-class index URL
 * for that column's id. One route is the banner on the column list reached from the home page's
 * more link. The other is a row of the home page's column list. Both tests rely on NMainPageTest's
 * home, view, row and pageUrl helpers.
 */
package com.zalvafen.ahgbjyv2.fragment;

import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.home;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.pageUrl;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.row;
import static com.zalvafen.ahgbjyv2.fragment.NMainPageTest.view;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.network.AppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpecialTest extends AppTest {

    @Test
    public void columnsBannerOpensTheColumnPage() throws Exception {
        final MainActivity a = home();
        view(a, R.id.zlmore).performClick();
        await(() -> shown(a, SpecialFragment.class) != null);
        // The banner's pages are read from its private mPages field by reflection. The test waits
        // for two pages and clicks the second one, which must give id sp2, while home row 0 gives
        // sp1.
        final List<View> pages = ReflectionHelpers.getField(shown(a, SpecialFragment.class).getView().findViewById(R.id.banner), "mPages");
        await(() -> pages.size() == 2);
        pages.get(1).performClick();
        await(() -> shown(a, WebViewFragment.class) != null);
        assertEquals(AppClient.HOST + "/api/specialclass/index.do?id=sp2", pageUrl(shown(a, WebViewFragment.class)));
    }

    @Test
    public void homeColumnOpensTheColumnPage() throws Exception {
        final MainActivity a = home();
        row((RecyclerView) view(a, R.id.zlRecyclerView), 0).itemView.performClick();
        await(() -> shown(a, WebViewFragment.class) != null);
        assertEquals(AppClient.HOST + "/api/specialclass/index.do?id=sp1", pageUrl(shown(a, WebViewFragment.class)));
    }
}
