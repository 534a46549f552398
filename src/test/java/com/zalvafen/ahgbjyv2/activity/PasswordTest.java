/*
 * Drives password recovery end to end through Robolectric activities and PlatformServer. An
 * identity number is checked, an SMS code is requested and typed in, ChangePwdActivity sets a new
 * password, and the login fragment then logs in with it. The first test changes lisi's password on
 * the shared server, so its finally block always resets the RxJava hooks and calls
 * restoreLisisPassword. That puts the seed password back for other tests. The other tests walk
 * through the refusal messages, and check that an HTTP 500 reply ends as a failure message on the
 * page rather than an uncaught exception.
 */
package com.zalvafen.ahgbjyv2.activity;

import static com.zalvafen.ahgbjyv2.activity.ExitAndLogoutTest.dialogShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.LoginFragment;
import com.zalvafen.ahgbjyv2.network.AppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import standin.PlatformServer;

/** Find password (FindPasswordActivity) and change it (ChangePwdActivity). */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends AppTest {

    @Test
    public void findPasswordBySmsThenChangeItAndLogInWithTheNewOne() throws Exception {
        // A TestScheduler replaces the computation scheduler during the getcode click, so the
        // resend countdown moves only when the test advances this clock.
        final TestScheduler clock = new TestScheduler();
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // No storeSession here, so MainActivity shows the login fragment; await polls because
            // the fragment may be attached after setup returns.
            await(() -> shown(main, LoginFragment.class) != null);
            View login = shown(main, LoginFragment.class).getView();
            login.findViewById(R.id.lostpwd).performClick();
            // The lostpwd click only records an Intent on the shadow, so the test builds
            // FindPasswordActivity from that recorded Intent itself.
            final FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            ((EditText) find.findViewById(R.id.idcard)).setText("340102198502022345");
            find.findViewById(R.id.cfmidcard).performClick();
            await(() -> find.findViewById(R.id.getcode).getVisibility() == View.VISIBLE);
            // The registered phone comes back masked in the hint, never shown in full.
            assertTrue(text(find, R.id.phonetsmsg).contains("138****2222"));

            ((EditText) find.findViewById(R.id.phone)).setText("13800002222");
            // The hook ignores the scheduler it is given and always returns the test clock. It is
            // installed only around the click and reset right after, so just the countdown
            // subscribed there picks it up.
            RxJavaHooks.setOnComputationScheduler(new Func1<Scheduler, Scheduler>() {
                @Override
                public Scheduler call(Scheduler s) {
                    return clock;
                }
            });
            find.findViewById(R.id.getcode).performClick();
            RxJavaHooks.reset();
            await(() -> "短信发送成功.".equals(text(find, R.id.phonemsg)));
            // triggerActions runs only the actions already due at the clock's current time, which
            // sets the 30-second label with the button disabled before any time passes.
            clock.triggerActions();
            await(() -> "在30秒后重新获取".equals(text(find, R.id.getcode)));
            assertFalse(find.findViewById(R.id.getcode).isEnabled());
            // Thirty one-second steps, each followed by idling the main looper so the label update
            // posted to the UI thread runs; after the last step the button shows its normal label
            // and is enabled again.
            for (int s = 1; s <= 30; s++) {
                clock.advanceTimeBy(1, TimeUnit.SECONDS);
                ShadowLooper.idleMainLooper();
            }
            await(() -> "获取验证码".equals(text(find, R.id.getcode)) && find.findViewById(R.id.getcode).isEnabled());

            ((EditText) find.findViewById(R.id.vcode)).setText(PlatformServer.lastSmsCode("13800002222"));
            find.findViewById(R.id.nextstep).performClick();
            // A correct code finishes FindPasswordActivity, which starts ChangePwdActivity with
            // the extras that page needs.
            await(() -> find.isFinishing());
            Intent next = shadowOf(find).getNextStartedActivity();
            assertEquals(ChangePwdActivity.class.getName(), next.getComponent().getClassName());

            final ChangePwdActivity change = Robolectric.buildActivity(ChangePwdActivity.class, next).setup().get();
            // An all-digit password breaks the rules listed in the dialog and the page stays open;
            // the mixed letters-and-digits password is then accepted.
            setPasswords(change, "12345678");
            assertTrue(dialogShows(" 1、密码长度为8-16个字符\n 2、至少包含数字、字母\n 3、不允许有空格或非法字符"));
            setPasswords(change, "Learn2025x");
            await(() -> change.isFinishing());
            assertTrue(ShadowToast.showedToast("密码修改成功"));

            ((EditText) login.findViewById(R.id.username)).setText("lisi");
            ((EditText) login.findViewById(R.id.passwd)).setText("Learn2025x");
            // The login view captured at the start is reused; AppClient.UID becomes u1002 only
            // once the server accepts lisi with the new password.
            login.findViewById(R.id.loginbtn).performClick();
            await(() -> "u1002".equals(AppClient.UID));
        } finally {
            // Reset again in case an assertion failed between installing the hook and the first
            // reset.
            RxJavaHooks.reset();
            restoreLisisPassword();
        }
    }

    @Test
    public void findPasswordShowsTheRefusals() throws Exception {
        final FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        EditText idcard = find.findViewById(R.id.idcard);
        // This number is rejected on the page before any request, which is why the assertion
        // follows the click with no await.
        idcard.setText("34010219850202");
        find.findViewById(R.id.cfmidcard).performClick();
        assertEquals("请输入正确的身份证号码", text(find, R.id.idcardmsg));
        idcard.setText("340102199901019999");
        find.findViewById(R.id.cfmidcard).performClick();
        // A well-formed number the server has no user for comes back as a message under the field.
        await(() -> "未找到该身份证号码对应的用户".equals(text(find, R.id.idcardmsg)));

        idcard.setText("340102198502022345");
        find.findViewById(R.id.cfmidcard).performClick();
        await(() -> find.findViewById(R.id.getcode).getVisibility() == View.VISIBLE);
        ((EditText) find.findViewById(R.id.phone)).setText("13800009999");
        // A phone that differs from the one registered for this user is refused by the server.
        find.findViewById(R.id.getcode).performClick();
        await(() -> "手机号码与账号登记的不一致".equals(text(find, R.id.phonemsg)));

        // With the code field empty, nextstep shows a dialog instead of sending anything.
        find.findViewById(R.id.nextstep).performClick();
        assertTrue(dialogShows("请正确输入验证码"));
        ((EditText) find.findViewById(R.id.vcode)).setText("000000");
        find.findViewById(R.id.nextstep).performClick();
        await(() -> "验证码错误或已失效".equals(text(find, R.id.phonemsg)));
        assertFalse(find.isFinishing());
    }

    @Test
    public void aServerErrorPageIsTakenAsAFailedRequest() throws Exception {
        // Exceptions from any thread are collected rather than crashing the run, so the final
        // assertion proves the 500 replies were handled and not thrown.
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            final ChangePwdActivity change = Robolectric.buildActivity(ChangePwdActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    ChangePwdActivity.class).putExtra("id", "u1002").putExtra("code", "000000")).setup().get();
            // failNext makes only the next request to this path answer 500. The page is submitted
            // twice, and the test only requires that it ends with the invalid-code dialog while
            // staying open.
            PlatformServer.failNext("/api/changepw.do", 500);
            setPasswords(change, "Learn2025x");
            setPasswords(change, "Learn2025x");
            await(() -> dialogShows("验证码错误或已失效"));
            assertFalse(change.isFinishing());

            final FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
            ((EditText) find.findViewById(R.id.idcard)).setText("340102198502022345");
            PlatformServer.failNext("/api/verifyIdcard.do", 500);
            find.findViewById(R.id.cfmidcard).performClick();
            await(() -> "请求失败,请联系管理员".equals(text(find, R.id.idcardmsg)));
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            // Restores the previous handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * Casts to TextView, so it also reads button labels such as getcode's countdown text.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Both fields get the same value so only the password rules decide the outcome, never a
     * mismatch; then the form is submitted.
     */
    private static void setPasswords(ChangePwdActivity change, String password) {
        ((EditText) change.findViewById(R.id.pwd)).setText(password);
        ((EditText) change.findViewById(R.id.repwd)).setText(password);
        change.findViewById(R.id.changpwd).performClick();
    }

    /** Puts the seed's password back, so that other tests log in as lisi. */
    private static void restoreLisisPassword() throws Exception {
        // Talks to the API directly with a bare OkHttpClient, bypassing the UI. It first asks for
        // an SMS code for lisi's phone and id, then posts that code with the seed password as both
        // p1 and p2. close() releases each response, and neither reply is checked.
        OkHttpClient client = new OkHttpClient();
        client.newCall(new Request.Builder().url(AppClient.API_SERVER_URL + "sendmsg.do")
                .post(new FormBody.Builder().add("phone", "13800002222").add("id", "u1002").build()).build()).execute().close();
        client.newCall(new Request.Builder().url(AppClient.API_SERVER_URL + "changepw.do")
                .post(new FormBody.Builder().add("code", PlatformServer.lastSmsCode("13800002222")).add("p1", "Learn2024")
                        .add("p2", "Learn2024").add("id", "u1002").build()).build()).execute().close();
    }
}
