/*
 * Base class for the Robolectric tests. It starts PlatformServer once per test class and resets
 * process-wide state before each test: the image provider, the PlayService binding, the static UID
 * and the Picasso singleton. It also supplies polling helpers that run the main looper until a
 * condition holds. Tests call storeSession before building an activity when they need a logged-in
 * user, then wait for pages with await or awaitRunning and find them with shown.
 */
package com.zalvafen.ahgbjyv2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.zalvafen.ahgbjyv2.fragment.listen.PlayService;
import com.zalvafen.ahgbjyv2.network.AppClient;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.PlatformServer;

/** Shared by the tests: the stand-in server, and waiting on the main looper for replies. */
public abstract class AppTest {

    @BeforeClass
    public static void startServer() {
        // Runs once per test class before any test, so every request the app makes in that class
        // reaches this server.
        PlatformServer.start();
    }

    /** The host's part: Robolectric does not create the image library's provider that a device would, */
    @Before
    public void setUpHost() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.zalvafen.ahgbjyv2.com.squareup.picasso");
        // and binds no service: pages that bind PlayService get the one it creates here.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PlayService.class);
        // Registers a binder from a freshly created PlayService for this intent, so the
        // activities' bindService connects and delivers a binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, PlayService.class),
                Robolectric.buildService(PlayService.class, intent).create().get().onBind(intent));
        // Clears the static session a previous test may have left, so each test starts logged out
        // unless it stores a session.
        AppClient.UID = null;
        // Statics outlive a test, but the loopers' queues are cleared after it: the Picasso of a new process,
        // not one whose dispatcher still holds a request whose retry or completion was dropped.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        // Nulling the static field makes the next Picasso call build a new instance.
        picasso.set(null, null);
    }

    /** A stored session of the seed's user zhangsan, as a login leaves it. */
    public static void storeSession() {
        // commit writes synchronously, so an activity built right after reads these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN_INFOS", Context.MODE_PRIVATE).edit()
                .putString("UID", "u1001").putString("APPUUID", "5f0c3c1e-7a52-4d1b-9a77-0c1e2b3a4d5f")
                .putString("REALNAME", "张三").putString("USERACCOUNT", "zhangsan").commit();
    }

    /**
     * Polls done for up to about 15 s of wall time. Each round runs the main looper's due tasks,
     * then calls done; a RuntimeException, such as a view not laid out yet, counts as not done.
     * The 20 ms sleep gives background threads, such as network replies, time to post their
     * results.
     */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean ok;
            try {
                ok = done.call();
            } catch (RuntimeException e) {
                ok = false;
            }
            if (Boolean.TRUE.equals(ok)) return;
            // The deadline is checked only after done, so a condition that turns true just before
            // it still passes.
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** await, with the device's clock running on: FileDownloader posts its callbacks to the main thread, and Picasso its finished images, after a short delay. */
    public static void awaitRunning(Callable<Boolean> done) throws Exception {
        await(() -> {
            // Advancing the clock 50 ms each round releases delayed posts, which idle() alone
            // would leave queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.call();
        });
    }

    /** The fragment of this class that the activity shows, or null. */
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Requiring both resumed and a view skips fragments the manager still holds that are
            // hidden, stopped or being removed.
            if (type.isInstance(f) && f.isResumed() && f.getView() != null) return type.cast(f);
        }
        return null;
    }
}
