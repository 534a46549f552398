/*
 * Lets a user set a new password and submits it as a form post to the server's changepw.do
 * endpoint. The id and code intent extras are read in onCreate and sent with both password fields.
 * Before anything is sent, checkPwd checks the input locally; when a rule fails, the click shows
 * the rules dialog instead of posting. The OkHttp reply arrives on a background thread, so the
 * dialogs, toast and finish go through runOnUiThread. A reply that carries a data object shows its
 * message, and any other JSON reply closes the page.
 */
package com.zalvafen.ahgbjyv2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.subscriptions.CompositeSubscription;

/**
 * 描述:       修改密码页面
 */

public class ChangePwdActivity extends QMUIActivity {
    QMUITopBar mTopBar;
    Button changepwdBtn;
    EditText repwd;
    EditText pwd;
    QMUITipDialog loading = null;
    /**
     * Together with code, this comes from an intent extra and is posted unchanged alongside the
     * passwords.
     */
    private String id;

    private String code;
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        mTopBar = findViewById(R.id.topbar);
        initTopBar();
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        code = intent.getStringExtra("code");
        changepwdBtn = findViewById(R.id.changpwd);
        repwd = findViewById(R.id.repwd);
        pwd = findViewById(R.id.pwd);
        changepwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkPwd returns true when the input breaks a rule, so true here means do not
                // send.
                if (checkPwd()) {
                    QMUIDialog.MessageDialogBuilder messageDialogBuilder=  new QMUIDialog.MessageDialogBuilder(ChangePwdActivity.this);
                    messageDialogBuilder.setTitle("系统提示");
                    messageDialogBuilder.setMessage(" 1、密码长度为8-16个字符\n" +
                            " 2、至少包含数字、字母\n" +
                            " 3、不允许有空格或非法字符");
                    messageDialogBuilder.addAction("确认", new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog dialog, int index) {
                            dialog.dismiss();
                        }
                    });

                    messageDialogBuilder.show();
                    return;
                }
                // Both fields go out as typed: the password in p1 and the repeated entry in p2.
                FormBody form = new FormBody.Builder()
                        .add("code", code)
                        .add("p1", pwd.getText().toString())
                        .add("p2", repwd.getText().toString())
                        .add("id", id)
                        .build();
                Request request = new Request.Builder().url(AppClient.API_SERVER_URL + "changepw.do")
                        .post(form)
                        .build();
                // enqueue runs the call asynchronously, so the click handler returns at once and
                // the result comes back in the callbacks below.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (loading != null) {
                            loading.dismiss();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loading != null) {
                                    loading.dismiss();
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A "data" key in the reply marks a rejection, and data.msg is shown. Any
                        // JSON reply without that key counts as success and closes the page; a
                        // reply that is not JSON is handled as a failure.
                        final JSONObject jso;
                        try {
                            // The body can be read only once, so the parsed object is kept in a
                            // final local that the UI runnables share.
                            jso = JSONObject.parseObject(response.body().string());
                        } catch (JSONException e) {
                            onFailure(call, new IOException(e));
                            return;
                        }
                        // A null parse result is also routed to onFailure, carrying the HTTP
                        // status message.
                        if (jso == null) {
                            onFailure(call, new IOException(response.message()));
                            return;
                        }
                        if (jso.containsKey("data")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    QMUIDialog.MessageDialogBuilder messageDialogBuilder=  new QMUIDialog.MessageDialogBuilder(ChangePwdActivity.this);
                                    messageDialogBuilder.setTitle("系统提示");
                                    messageDialogBuilder.setMessage(jso.getJSONObject("data").getString("msg"));
                                    messageDialogBuilder.addAction("确认", new QMUIDialogAction.ActionListener() {
                                        @Override
                                        public void onClick(QMUIDialog dialog, int index) {
                                            dialog.dismiss();
                                        }
                                    });
                                    messageDialogBuilder.show();

                                }
                            });

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToast("密码修改成功");
                                    finish();
                                }
                            });

                        }
                    }
                });
            }

            // Each check returns true on failure. For example, "abc12345" is non-empty, matches
            // the repeat, is 8 characters long, and is neither all digits nor all letters, so
            // checkPwd returns false and the form is sent. "12345678" fails the all-digits check.
            private boolean checkPwd() {
                if (TextUtils.isEmpty(pwd.getText()) || TextUtils.isEmpty(repwd.getText())) {
                    return true;
                }
                // The two entries are compared ignoring case, so "Abc12345" and "abc12345" count
                // as matching.
                if (!pwd.getText().toString().equalsIgnoreCase(repwd.getText().toString())) {
                    return true;
                }
                // Length is counted in chars, with 8 to 16 allowed inclusive.
                if (pwd.getText().toString().length() > 16 || pwd.getText().toString().length() < 8) {
                    return true;
                }
                if (isNumeric(pwd.getText().toString())) {//判断为数字
                    return true;
                }
                if (isChar(pwd.getText().toString())) {//判断为字母
                    return true;
                }
                return false;
            }
        });

    }


    /**
     * 判断字符串是否都是字母
     * @param str 字符串
     * @return true 字符串中都是字母 false 字符串中有非字母
     */
    public static boolean isChar(String str) {
        //利用ASCII码表判断
        for (int i = str.length() - 1; i >= 0; i--) {
            // Only ASCII a-z and A-Z count as letters, so any other char, such as a digit, ends
            // the scan with false. An empty string returns true, but checkPwd has already turned
            // empty input away.
            char chr = str.charAt(i);
            if ((chr < 'a' || chr > 'z') && (chr < 'A' || chr > 'Z'))
                return false;
        }
        return true;
    }

    /**
     * 判断字符串是否是数字
     */
    public boolean isNumeric(String str) {

        // The pattern allows zero or more digits, and matches() requires the whole string to fit,
        // so "" and "123" give true while "12a" gives false.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }
    /**
     * Built when the activity is constructed, before onCreate, so it is ready when the button is
     * tapped. It retries failed connections and allows 60 seconds each for connecting, reading and
     * writing.
     */
    OkHttpClient client = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(60L,TimeUnit.SECONDS)
            .readTimeout(60L,TimeUnit.SECONDS)
            .writeTimeout(60L,TimeUnit.SECONDS).build();

    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTopBar.setTitle("修改密码");
    }
}
