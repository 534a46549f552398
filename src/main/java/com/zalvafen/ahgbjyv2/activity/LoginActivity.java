/*
 * Logs a user in and stores the session for the rest of the app. onCreate pre-fills the fields
 * from the SETTING_Infos preferences. A click passes both fields through Aes.aesEncrypt and calls
 * the userLogin API on an IO thread, with results delivered on the main thread. On a "state" of
 * "1", the response is copied into AppClient's static fields, the SQLite user table and the
 * LOGIN_INFOS preferences before MainActivity starts. The request's subscription lives in
 * mCompositeSubscription and is cancelled in onDestroy, so a late reply does not reach a destroyed
 * activity.
 */
package com.zalvafen.ahgbjyv2.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.Aes;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LoginActivity extends QMUIActivity {

    QMUITopBar mTopBar;
    Button loginbtn;
    QMUITipDialog loading = null;
    EditText username,passwd;
    /**
     * Collects the login request subscription so onDestroy can cancel it in one call.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    private void initTopBar() {
        mTopBar.setTitle(R.string.app_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_login);
        mTopBar = findViewById(R.id.topbar);
        username = findViewById(R.id.username);
        passwd = findViewById(R.id.passwd);
        // Reads the credentials saved after the last successful login. Missing keys default to
        // empty, so a first run shows blank fields.
        SharedPreferences settings = getSharedPreferences("SETTING_Infos", MODE_PRIVATE);
        String userNametext = settings.getString("userNameText", "");
        String paswstext = settings.getString("passwordText", "");
        username.setText(userNametext);
        passwd.setText(paswstext);
        loginbtn = findViewById(R.id.loginbtn);
        initTopBar();
        loginbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty before any dialog or request is created. A blank
                // field only shows a toast.
                if (TextUtils.isEmpty(username.getText().toString())){
                    ToastUtils.showToast("请输入用户名");
                    return;
                }
                if (TextUtils.isEmpty(passwd.getText().toString())){
                    ToastUtils.showToast("请输入密码");
                    return;
                }
                loading = new QMUITipDialog.Builder(LoginActivity.this)
                        .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                        .setTipWord("登陆中,请稍后...")
                        .create();
                loading.show();
                // Each value is encrypted separately by Aes.aesEncrypt before being handed to the
                // API.
                mCompositeSubscription.add(AppClient.getApiService().userLogin(Aes.aesEncrypt(username.getText().toString()), Aes.aesEncrypt(passwd.getText().toString()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SubscriberCallBack<JSONObject>() {
                            @Override
                            protected void onError() {
                                super.onError();
                                // Error callbacks guard against the dialog being absent or already
                                // closed, unlike onSuccess, which dismisses it directly.
                                if (loading != null && loading.isShowing()) {
                                    loading.dismiss();
                                }
                            }

                            @Override
                            protected void onSuccess(JSONObject o) {
                                loading.dismiss();
                                // Three outcomes besides success all clear both fields and refocus
                                // the username: a null body, a missing "state" (reported as a
                                // communication error), and any "state" other than "1".
                                if (o == null) {
                                    Toast.makeText(LoginActivity.this, "用户名密码错误,请重新输入", Toast.LENGTH_LONG).show();
                                    username.setText("");
                                    passwd.setText("");
                                    username.requestFocus();
                                    return;
                                }
                                String logResult = o.getString("state");
                                if (logResult == null) {
                                    Toast.makeText(LoginActivity.this, "平台通讯错误，请稍后再试", Toast.LENGTH_LONG).show();
                                    username.setText("");
                                    passwd.setText("");
                                    username.requestFocus();
                                    return;
                                } else {
                                    if ("1".equals(logResult)) {
                                        // Only a "state" of exactly "1" counts as a successful
                                        // login.
                                        AppClient.APPUUID =o.getString("appcustomeruuid");
                                        // A missing or malformed userinfo leaves USERACCOUNT
                                        // unchanged, and the stack trace is printed instead of
                                        // aborting the login.
                                        try {
                                            AppClient.USERACCOUNT = o.getJSONObject("userinfo").getString("loginName");

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Saving here, only on success, means the next launch
                                        // pre-fills the last working username and password.
                                        // commit() writes synchronously before the flow continues.
                                        getSharedPreferences("SETTING_Infos", MODE_PRIVATE).edit().putString("judgeText", "yes").putString("userNameText", username.getText().toString()).putString("passwordText", passwd.getText().toString()).commit();
                                    } else {
                                        Toast.makeText(LoginActivity.this, "用户名密码错误,请重新输入", Toast.LENGTH_LONG).show();
                                        username.setText("");
                                        passwd.setText("");
                                        username.requestFocus();
                                        return;
                                    }
                                }

                                // From here on the code runs only for a successful login, since
                                // every failure branch above returns.
                                AppClient.UID = o.getString("userID");
                                // A relative imagePath is turned into a full address by prefixing
                                // the resources base. Without one, uimg is cleared so a previous
                                // user's picture is not kept.
                                if (o.getJSONObject("userinfo").getString("imagePath") != null) {
                                    AppClient.uimg = "http://www.learning-portal.example/resources" + o.getJSONObject("userinfo").getString("imagePath");
                                } else {
                                    AppClient.uimg = null;
                                }
                                // DomainID is always set to the fixed value "-", independent of
                                // the response.
                                AppClient.DomainID = "-";
                                AppClient.RealName = o.getJSONObject("userinfo").getString("userName");
                                AppClient.OORGANID = o.getJSONObject("userinfo").getString("oorganid");

                                // The database is opened, updated and closed within this callback.
                                // A failed update is only printed, and login still proceeds.
                                SQLiteDB sqLiteDB = new SQLiteDB(LoginActivity.this);
                                try {
                                    sqLiteDB.updateUserInfo(AppClient.APPUUID, AppClient.UID, AppClient.OORGANID, AppClient.RealName, AppClient.USERACCOUNT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                sqLiteDB.close();
                                // MainActivity restores the session from LOGIN_INFOS.
                                getSharedPreferences("LOGIN_INFOS", MODE_PRIVATE).edit().putString("APPUUID", AppClient.APPUUID).putString("UID", AppClient.UID)
                                        .putString("UIMG", AppClient.uimg).putString("OORGANID", AppClient.OORGANID)
                                        .putString("REALNAME", AppClient.RealName).putString("USERACCOUNT", AppClient.USERACCOUNT).commit();
                                // finish() removes the login screen, so Back from MainActivity
                                // does not return to it.
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();

                            }

                        }));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a login still in flight, so onSuccess and onError never run after the activity
        // is gone.
        mCompositeSubscription.unsubscribe();
    }

}
