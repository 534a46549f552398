/*
 * Tests both login paths against PlatformServer's seed users: the standalone LoginActivity, and
 * the login fragment MainActivity shows when no session is stored. A bad password must be refused
 * and clear the user name. A good one must store the session in preferences and the database and
 * open the home page. A reply that arrives after the user left must not be applied, and saved
 * credentials must log in without the form.
 */
package com.zalvafen.ahgbjyv2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.fragment.LoginFragment;
import com.zalvafen.ahgbjyv2.fragment.NMainPage;
import com.zalvafen.ahgbjyv2.fragment.PersonalFragment;
import com.zalvafen.ahgbjyv2.network.AppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

    @Test
    public void loginActivityRefusesAWrongPasswordThenOpensHomeWithTheSession() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText name = login.findViewById(R.id.username);
        EditText pwd = login.findViewById(R.id.passwd);
        name.setText("lisi");
        pwd.setText("wrong-password");
        login.findViewById(R.id.loginbtn).performClick();
        await(() -> ShadowToast.showedToast("用户名密码错误,请重新输入"));
        // A refusal empties the user-name field and starts no activity.
        assertEquals("", name.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        name.setText("lisi");
        pwd.setText("Learn2024");
        login.findViewById(R.id.loginbtn).performClick();
        await(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Learn2024", login.getSharedPreferences("SETTING_Infos", Context.MODE_PRIVATE).getString("passwordText", null));
        // Cleared so the UID checked next can come only from the database the login wrote.
        AppClient.UID = null;
        new SQLiteDB(login).loadUserFromDB();
        assertEquals("u1002", AppClient.UID);

        // Built from the intent LoginActivity started, as it would be launched on a device.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        await(() -> shown(main, NMainPage.class) != null);
        assertEquals("u1002", AppClient.UID);
        assertEquals("李四", AppClient.RealName);
    }

    @Test
    public void aLoginReplyThatComesAfterTheUserLeftIsDropped() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(main, LoginFragment.class) != null);
        View page = shown(main, LoginFragment.class).getView();
        ((EditText) page.findViewById(R.id.username)).setText("lisi");
        ((EditText) page.findViewById(R.id.passwd)).setText("Learn2024");
        // Holds the next login reply for 1 s, so Back is pressed while the request is still
        // pending.
        PlatformServer.delayNext("/api/loginen.do", 1000);
        page.findViewById(R.id.loginbtn).performClick();
        main.onBackPressed();
        final long end = System.currentTimeMillis() + 2000;
        // Waits 2 s of wall time, past the delay, with the looper running, so a late reply would
        // already have been handled.
        await(() -> System.currentTimeMillis() > end);
        assertEquals("", AppClient.APPUUID);

        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.username)).setText("lisi");
        ((EditText) controller.get().findViewById(R.id.passwd)).setText("Learn2024");
        while (shadowOf(controller.get()).getNextStartedActivity() != null) ;
        PlatformServer.delayNext("/api/loginen.do", 1000);
        controller.get().findViewById(R.id.loginbtn).performClick();
        // The activity is destroyed while the delayed reply is pending; the reply must then start
        // nothing.
        controller.pause().stop().destroy();
        final long end2 = System.currentTimeMillis() + 2000;
        await(() -> System.currentTimeMillis() > end2);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void savedCredentialsLogInByThemselvesAndOpenThePendingItem() throws Exception {
        // judgeText "yes" together with a saved name and password makes MainActivity log in by
        // itself.
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTING_Infos", Context.MODE_PRIVATE).edit()
                .putString("judgeText", "yes").putString("userNameText", "lisi").putString("passwordText", "Learn2024").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(activity, NMainPage.class) != null && activity.findViewById(R.mipmap.scancode) != null);
        assertNull(shown(activity, LoginFragment.class));
        // The scan button carries R.mipmap.scancode as its view id. Clicking it must reach the
        // personal page without the login form appearing.
        activity.findViewById(R.mipmap.scancode).performClick();
        await(() -> shown(activity, PersonalFragment.class) != null);
        assertNull(shown(activity, LoginFragment.class));
        assertEquals("u1002", AppClient.UID);
        assertEquals("u1002", activity.getSharedPreferences("LOGIN_INFOS", Context.MODE_PRIVATE).getString("UID", null));
    }
}
