/*
 * Covers leaving the app: logging out from the personal tab, and the confirm dialog that Back
 * opens on the home page. The tap and find helpers look up a view by its exact text, first in the
 * page and then in the newest showing dialog. They climb to the nearest clickable view, click it,
 * and run the main looper so the click's effects land before the next step.
 */
package com.zalvafen.ahgbjyv2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.roughike.bottombar.BottomBar;
import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.LoginFragment;
import com.zalvafen.ahgbjyv2.fragment.NMainPage;
import com.zalvafen.ahgbjyv2.fragment.PersonalFragment;
import com.zalvafen.ahgbjyv2.fragment.listen.event.PausePlayingEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.RxBus;
import com.zalvafen.ahgbjyv2.network.AppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

@RunWith(RobolectricTestRunner.class)
public class ExitAndLogoutTest extends AppTest {

    @Test
    public void logoutFromPersonalClearsTheSessionAndAsksToLogIn() throws Exception {
        storeSession();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Saved credentials are written first, so the empty user-name field after logout shows the
        // form was not refilled from them.
        activity.getSharedPreferences("SETTING_Infos", Context.MODE_PRIVATE).edit()
                .putString("userNameText", "zhangsan").putString("passwordText", "Study2024").commit();
        ((BottomBar) activity.findViewById(R.id.bottomBar)).selectTabWithId(R.id.tab_personal);
        await(() -> shown(activity, PersonalFragment.class) != null);
        tap(shown(activity, PersonalFragment.class).getView(), "退出");
        tap(null, "退出登录");
        await(() -> shown(activity, LoginFragment.class) != null);
        assertNull(AppClient.UID);
        assertNull(activity.getSharedPreferences("LOGIN_INFOS", Context.MODE_PRIVATE).getString("UID", null));
        assertEquals("", ((EditText) shown(activity, LoginFragment.class).getView().findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void backOnTheHomePageAsksThenPausesAndMovesTheTaskBack() throws Exception {
        storeSession();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomBar bar = activity.findViewById(R.id.bottomBar);
        bar.selectTabWithId(R.id.tab_exam);
        bar.selectTabWithId(R.id.tab_index);
        await(() -> shown(activity, NMainPage.class) != null);
        final List<Object> paused = new ArrayList<>();
        // Collects every PausePlayingEvent posted on the bus while subscribed, so the count shows
        // how many pauses each Back choice sent.
        Subscription s = RxBus.getInstance().toObservable(PausePlayingEvent.class).subscribe(new Action1<PausePlayingEvent>() {
            @Override
            public void call(PausePlayingEvent e) {
                paused.add(e);
            }
        });
        activity.onBackPressed();
        tap(null, "取消");
        // Cancelling must keep the task in front and send no pause.
        assertTrue(!shadowOf(activity).isTaskMovedToBack() && paused.isEmpty());
        activity.onBackPressed();
        tap(null, "退出");
        // Unsubscribed before counting, so no later event changes the size.
        s.unsubscribe();
        assertEquals(1, paused.size());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /** Clicks the view whose text is exactly this, in root or else in the newest showing dialog that has it. */
    static void tap(View root, String text) {
        View v = root != null ? find(root, text) : null;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back and stops at the first match; dialogs that were shown
        // but are no longer showing are skipped.
        for (int i = dialogs.size() - 1; v == null && i >= 0; i--) {
            if (dialogs.get(i).isShowing()) v = find(dialogs.get(i).getWindow().getDecorView(), text);
        }
        if (v == null) throw new AssertionError("nothing shows " + text);
        v.performClick();
        // Runs work the click posted, such as a dialog dismissal or a fragment transaction, before
        // the caller checks anything.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** True when a showing dialog shows this text. */
    static boolean dialogShows(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return true;
        }
        return false;
    }

    /** The clickable view (or its nearest clickable parent) showing exactly this text, or null. */
    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches substrings without regard to case, so the loop keeps only an
        // exact, visible match.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (!(v instanceof TextView) || !text.equals(((TextView) v).getText().toString()) || !v.isShown()) continue;
            View c = v;
            while (!c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
            return c.isClickable() ? c : v;
        }
        return null;
    }
}
