/*
 * Checks MainActivity's start-up, with a stored session and without one. It covers the home
 * fragment and its font, the PlayService it starts, the keep-alive notification, permission
 * requests and their answers, and the version check. Shadows of the application, ActivityManager,
 * NotificationManager and PackageManager record started services, activities and notifications,
 * which the tests drain and inspect. Host-side state, such as the running task list and the
 * installed version code, is set on these shadows before the code that reads it runs.
 */
package com.zalvafen.ahgbjyv2.activity;

import static com.zalvafen.ahgbjyv2.activity.ExitAndLogoutTest.dialogShows;
import static com.zalvafen.ahgbjyv2.activity.ExitAndLogoutTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.LoginFragment;
import com.zalvafen.ahgbjyv2.fragment.NMainPage;
import com.zalvafen.ahgbjyv2.fragment.listen.PlayService;
import com.zalvafen.ahgbjyv2.fragment.listen.event.RxBus;
import com.zalvafen.ahgbjyv2.fragment.listen.event.StartTraceEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.TraceErrorEvent;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/** The app's start: AhgbjyApplication, MainActivity and the IndexFragment it adds first. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void startShowsHomeKeepsAliveAndForwardsTraceEvents() throws Exception {
        storeSession();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(activity, NMainPage.class) != null);
        // assertSame holds only if the tab uses the very Typeface object that TypefaceUtils.load
        // returns for this asset.
        assertSame(TypefaceUtils.load(activity.getAssets(), "fonts/fz.ttf"), ((TextView) activity.findViewById(R.id.tab_index)).getTypeface());
        Application app = RuntimeEnvironment.getApplication();
        List<String> services = new ArrayList<>();
        // getNextStartedService removes each recorded service as it returns it, so this drains the
        // queue and stops at null.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) services.add(i.getComponent().getClassName());
        assertTrue(services.contains(PlayService.class.getName()));

        Notification keepAlive = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // The keep-alive notification is found by its title; if none matches, keepAlive stays
            // null and the send below throws.
            if ("安徽组织干部教育在线".equals(n.extras.getString(Notification.EXTRA_TITLE))) keepAlive = n;
        }
        // The host's part: the task list a device would report, another app on top.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // A task whose top activity belongs to another package, so the app is not in front when
        // the notification is tapped.
        top.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The started-activity queue is emptied first so the wait can only see what this send
        // starts; sending the content PendingIntent must start MainActivity.
        keepAlive.contentIntent.send();
        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // No task left, only the keep-alive service runs.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        // With no tasks at all, the same tap must still start MainActivity.
        keepAlive.contentIntent.send();
        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });

        final List<Object> errors = new ArrayList<>();
        // Subscribes before posting so the reply cannot be missed; a trace start for unknown
        // course and chapter ids must come back as a TraceErrorEvent.
        Subscription s = RxBus.getInstance().toObservable(TraceErrorEvent.class).subscribe(new Action1<TraceErrorEvent>() {
            @Override
            public void call(TraceErrorEvent e) {
                errors.add(e);
            }
        });
        RxBus.getInstance().post(new StartTraceEvent("no-course", "no-chapter", "第一章", 0, 0));
        await(() -> !errors.isEmpty());
        // Unsubscribes so later tests posting to the shared RxBus instance do not add to this
        // list.
        s.unsubscribe();
    }

    @Test
    public void permissionAnswersReachTheIndexPageAndTheLatestVersionIsSaid() throws Exception {
        storeSession();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Start-up has already asked for at least one permission.
        assertTrue(shadowOf(activity).getLastRequestedPermission() != null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Replays an answer to request code 0 with storage granted; the grant is also set on the
        // shadow so any permission check agrees with the answer.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowToast.showedToast("已获取使用存储权限"));

        // Request code 1 with camera denied yields two toasts and a dialog that offers the
        // settings; confirming it opens the app-details settings screen.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast("已拒绝使用存储权限" + Manifest.permission.CAMERA));
        assertTrue(ShadowToast.showedToast("已拒绝权限" + Manifest.permission.CAMERA + "并不再询问"));
        assertTrue(dialogShows("此功能需要" + Manifest.permission.CAMERA + "权限，否则无法正常使用，是否打开设置"));
        tap(null, "好");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // With the installed version code left as it is, the version check ends with the
        // up-to-date toast.
        await(() -> ShadowToast.showedToast("已是最新版本"));
    }

    @Test
    public void firstStartAsksForTheMissingPermissionsOneAfterAnother() throws Exception {
        // No session is stored, so this is a first start on the login fragment.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(activity, LoginFragment.class) != null);
        List<String> asked = new ArrayList<>();
        // Robolectric records each permission request as a started activity for result, with the
        // names in the REQUEST_PERMISSIONS_NAMES extra; Intents without that extra are skipped.
        // Each request is granted and answered, which lets the app ask for the next one, and the
        // loop ends when no request is left.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            String[] perms = r.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            if (perms == null) continue;
            asked.add(perms[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
            shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        }
        // Only the first three requests are compared, in order: write storage, camera, read
        // storage. With fewer than three, min trims the sublist and the comparison fails.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE), asked.subList(0, Math.min(3, asked.size())));
    }

    @Test
    public void aNewerVersionIsOfferedForDownload() throws Exception {
        storeSession();
        Application app = RuntimeEnvironment.getApplication();
        // A version code of 0 makes the server's version newer, so the update dialog appears.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> dialogShows("发现新版本 1.0"));
        assertTrue(dialogShows("修复已知问题，提升稳定性。"));
        tap(null, "立即升级");
        // Skips other started Intents until the ACTION_VIEW one, whose data must be the download
        // URL.
        Intent view = shadowOf(activity).getNextStartedActivity();
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) view = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.portal.example/resources/app/ahgbjy-1.0.apk", view.getDataString());
    }
}
