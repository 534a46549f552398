/*
 * Runs a three-step password recovery screen. First an 18-character ID number is checked, then an
 * SMS code is sent to the account's phone, and finally that code is verified before control passes
 * to ChangePwdActivity. Each step is a button handler that validates input locally, shows a
 * loading dialog and posts a form through the shared OkHttp client. The steps are chained by
 * findid, which only the ID check fills and which the later requests send, so the ID step must
 * succeed first. Callbacks arrive off the main thread and use runOnUiThread before touching views.
 */
package com.zalvafen.ahgbjyv2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.utils.RxCountDown;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.CompositeSubscription;

/**
 * The phone and code widgets made visible by showsetp1 are expected to start hidden in the layout,
 * so only the ID field and its button are usable until the ID check passes.
 */
public class FindPasswordActivity extends QMUIActivity {

    QMUITopBar mTopBar;
    /**
     * Holds the most recently created loading dialog. Each handler replaces it before its request,
     * and every callback dismisses whatever dialog this field points to when it runs.
     */
    QMUITipDialog loading = null;
    Button nextstepBtn,cfmidcardBtn,getcodeBtn;
    EditText idcardText,phoneText,vcodeText;
    TextView idcardmsgView,phonetsmsgView,phonemsgView,sjhView,sjyzmView;
    /**
     * Never added to or unsubscribed in this class. The countdown subscription below is not stored
     * here.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * One client is shared by all three requests. It retries on connection failure and allows 60
     * seconds each for connect, read and write, so a stalled request keeps the loading dialog up
     * for up to about a minute per phase.
     */
    OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true).connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
    /**
     * Empty until verifyIdcard.do returns result true, then holds the "id" from that response. A
     * code sent or verified before that step posts an empty id.
     */
    private String findid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        mTopBar = findViewById(R.id.topbar);
        initTopBar();
        initview();
        initAction();
    }

    /**
     * Wires the three step buttons. They can be pressed in any order, but the server-side flow
     * only makes sense as ID check, then get code, then next step, because of findid.
     */
    private void initAction() {
        nextstepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked for the code; its length and format are left to the
                // server.
                if (TextUtils.isEmpty(vcodeText.getText())) {
                    new QMUIDialog.MessageDialogBuilder(FindPasswordActivity.this).setTitle("系统提示")
                            .setMessage("请正确输入验证码")
                            .addAction("确认", new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return;
                } else {
                    loading = new QMUITipDialog.Builder(FindPasswordActivity.this)
                            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                            .setTipWord("加载中...")
                            .create();
                    loading.show();
                    // Sends the typed code together with the findid captured by the ID step.
                    FormBody body = new FormBody.Builder().add("code", vcodeText.getText().toString()).add("id", findid).build();
                    final Request request = new Request.Builder().url(AppClient.API_SERVER_URL + "verifycode.do").post(body).build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // This dismiss runs on the OkHttp thread, and the posted Runnable
                            // dismisses again on the UI thread.
                            loading.dismiss();
                            FindPasswordActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loading.dismiss();
                                    // Failures of the code-verification request are reported in
                                    // the ID message view, not the phone one.
                                    idcardmsgView.setVisibility(View.VISIBLE);
                                    idcardmsgView.setText("请求失败,请联系管理员");
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            loading.dismiss();
                            final JSONObject jso;
                            try {
                                // A body that is not JSON, or one that parses to null (for example
                                // an empty body), is routed into onFailure so all bad responses
                                // share the "request failed" message.
                                jso = JSONObject.parseObject(response.body().string());
                            } catch (JSONException e) {
                                onFailure(call, new IOException(e));
                                return;
                            }
                            if (jso == null) {
                                onFailure(call, new IOException(response.message()));
                                return;
                            }
                            // For this endpoint the presence of a "data" key means rejection: its
                            // "msg" is shown under the phone field. Any response without "data"
                            // counts as success.
                            if (jso.containsKey("data")) {
                                FindPasswordActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        phonemsgView.setText(jso.getJSONObject("data").getString("msg"));
                                        phonemsgView.setVisibility(View.VISIBLE);
                                        loading.dismiss();
                                    }
                                });
                            } else {
                                FindPasswordActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Passes both the recovery id and the verified code on,
                                        // since ChangePwdActivity receives them as extras.
                                        // finish() removes this screen so Back from the next
                                        // screen does not return here.
                                        startActivity(new Intent(FindPasswordActivity.this, ChangePwdActivity.class).putExtra("id", findid).putExtra("code", vcodeText.getText().toString()));
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        getcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone check is purely by length: an empty field, or any length other than 11
                // characters, shows the same prompt and sends nothing.
                if (TextUtils.isEmpty(phoneText.getText())) {
                    phonemsgView.setVisibility(View.VISIBLE);
                    phonemsgView.setText("请填写正确的手机号码");
                    return;
                } else if (phoneText.getText().toString().length() != 11) {
                    phonemsgView.setVisibility(View.VISIBLE);
                    phonemsgView.setText("请填写正确的手机号码");
                    return;
                } else {
                    phonemsgView.setVisibility(View.GONE);
                    phonemsgView.setText("");
                    loading = new QMUITipDialog.Builder(FindPasswordActivity.this)
                            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                            .setTipWord("短信发送中")
                            .create();
                    loading.show();
                    // The countdown starts at the same time as the SMS request is enqueued, not
                    // after it succeeds, so the button stays disabled for the countdown even if
                    // sending fails.
                    RxCountDown.countDown(30)
                            .doOnSubscribe(new Action0() {
                                @Override
                                public void call() {
                                    // The "sending" dialog is dismissed as soon as the countdown
                                    // subscribes, almost immediately, rather than when the SMS
                                    // request finishes.
                                    loading.dismiss();
                                    getcodeBtn.setEnabled(false);
                                }
                            })
                            .subscribe(new Subscriber<Integer>() {
                                @Override
                                public void onCompleted() {
                                    // Restores the button once the countdown completes, replacing
                                    // the "retry in N seconds" text with the original label.
                                    getcodeBtn.setEnabled(true);
                                    getcodeBtn.setText("获取验证码");
                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                                @Override
                                public void onNext(Integer integer) {
                                    System.out.println(integer);
                                    // Each tick rewrites the button label with the value emitted
                                    // by RxCountDown.
                                    getcodeBtn.setText("在" + integer + "秒后重新获取");
                                }
                            });
                    // The phone number typed by the user is sent with findid, so the server can
                    // match it against the account found by the ID step.
                    FormBody body = new FormBody.Builder().add("phone", phoneText.getText().toString()).add("id", findid).build();
                    final Request request = new Request.Builder().url(AppClient.API_SERVER_URL + "sendmsg.do").post(body).build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            FindPasswordActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loading.dismiss();
                                    idcardmsgView.setVisibility(View.VISIBLE);
                                    idcardmsgView.setText("请求失败,请联系管理员");
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            loading.dismiss();
                            JSONObject object;
                            try {
                                object = JSONObject.parseObject(response.body().string());
                            } catch (JSONException e) {
                                onFailure(call, new IOException(e));
                                return;
                            }
                            if (object == null) {
                                onFailure(call, new IOException(response.message()));
                                return;
                            }
                            // Here "data.result" decides the outcome: true shows a fixed success
                            // message, and false shows the server's "msg". A response without
                            // "data" updates nothing.
                            if (object.containsKey("data")) {
                                final JSONObject data = object.getJSONObject("data");
                                if (data.getBoolean("result")) {
                                    FindPasswordActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            phonemsgView.setText("短信发送成功.");
                                            phonemsgView.setVisibility(View.VISIBLE);
                                        }
                                    });
                                } else {
                                    FindPasswordActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            phonemsgView.setText(data.getString("msg"));
                                            phonemsgView.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        });
        cfmidcardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An ID number is accepted locally only when it is exactly 18 characters. Any
                // other length, including empty, shows the error prompt without a request.
                if (TextUtils.isEmpty(idcardText.getText())) {
                    idcardmsgView.setVisibility(View.VISIBLE);
                    idcardmsgView.setText("请输入正确的身份证号码");
                    return;
                } else if (idcardText.getText().toString().length() != 18) {
                    idcardmsgView.setVisibility(View.VISIBLE);
                    idcardmsgView.setText("请输入正确的身份证号码");
                    return;
                } else {
                    idcardmsgView.setText("");
                    idcardmsgView.setVisibility(View.GONE);
                    loading = new QMUITipDialog.Builder(FindPasswordActivity.this)
                            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                            .setTipWord("查询中")
                            .create();
                    loading.show();
                    // Only the ID number is sent; findid is not yet known at this step.
                    FormBody body = new FormBody.Builder().add("idcard", idcardText.getText().toString()).build();
                    final Request request = new Request.Builder().url(AppClient.API_SERVER_URL + "verifyIdcard.do").post(body).build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            FindPasswordActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loading.dismiss();
                                    idcardmsgView.setVisibility(View.VISIBLE);
                                    idcardmsgView.setText("请求失败,请联系管理员");
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            JSONObject object;
                            try {
                                object = JSONObject.parseObject(response.body().string());
                            } catch (JSONException e) {
                                onFailure(call, new IOException(e));
                                return;
                            }
                            if (object == null) {
                                onFailure(call, new IOException(response.message()));
                                return;
                            }
                            // On result true, the returned "id" becomes findid, and the returned
                            // "iphone" text is shown in the prompt asking for the full phone
                            // number. On false, the server's "msg" is shown under the ID field.
                            // Without "data" the loading dialog is not dismissed.
                            if (object.containsKey("data")) {
                                final JSONObject data = object.getJSONObject("data");
                                if (data.getBoolean("result")) {
                                    FindPasswordActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loading.dismiss();
                                            findid = data.getString("id");
                                            showsetp1(data.getString("iphone"));

                                        }
                                    });
                                } else {
                                    FindPasswordActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loading.dismiss();
                                            idcardmsgView.setVisibility(View.VISIBLE);
                                            idcardmsgView.setText(data.getString("msg"));
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }

            // Reveals the phone, code and next-step widgets and sets the instruction text, which
            // embeds s, the "iphone" value from the ID check. Calling it again only rewrites the
            // text, so repeated ID checks are harmless.
            private void showsetp1(String s) {
                phonetsmsgView.setText("为了保护您的账号安全,需要验证你的身份,验证通过后即可找回你的密码。\n 请填写完整的手机号"+s+"以验证身份");
                phonetsmsgView.setVisibility(View.VISIBLE);
                phoneText.setVisibility(View.VISIBLE);
                vcodeText.setVisibility(View.VISIBLE);
                sjhView.setVisibility(View.VISIBLE);
                sjyzmView.setVisibility(View.VISIBLE);
                getcodeBtn.setVisibility(View.VISIBLE);
                nextstepBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Must run after setContentView and before initAction, because the listeners capture these
     * view fields.
     */
    private void initview() {
        nextstepBtn = findViewById(R.id.nextstep);
        cfmidcardBtn = findViewById(R.id.cfmidcard);
        getcodeBtn = findViewById(R.id.getcode);
        idcardText = findViewById(R.id.idcard);
        phoneText = findViewById(R.id.phone);
        vcodeText = findViewById(R.id.vcode);
        idcardmsgView = findViewById(R.id.idcardmsg);
        phonetsmsgView = findViewById(R.id.phonetsmsg);
        phonemsgView = findViewById(R.id.phonemsg);
        sjhView = findViewById(R.id.sjh);
        sjyzmView = findViewById(R.id.sjyzm);
    }

    /**
     * The back arrow just finishes the activity, discarding any recovery progress and findid.
     */
    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FindPasswordActivity.this.finish();
            }
        });
        mTopBar.setTitle("找回密码");
    }
}
