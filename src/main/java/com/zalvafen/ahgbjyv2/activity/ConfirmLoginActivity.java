/*
 * Answers a pending scan login identified by the code passed in the intent. The login button sends
 * that code to the scanloginok endpoint, while the cancel text and the top bar's close button both
 * send it to scanlogincancel. Each request wraps the code, the app customer UUID and a_t set to 1
 * in a token from JWTUtil and sends it as the single requestvalue field. Replies are observed on
 * the main thread, where the loading dialog is dismissed; on success a toast is shown and the page
 * finishes.
 */
package com.zalvafen.ahgbjyv2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * 描述:       登陆确认页面
 */

public class ConfirmLoginActivity extends QMUIActivity {
    QMUITopBar mTopBar;
    QMUIRoundButton loginbtn;
    TextView canclebtn;
    String code;
    /**
     * Collects each request subscription started on this page, from both the confirm and the
     * cancel paths.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_login);
        // Makes the status bar translucent once the layout is set.
        QMUIStatusBarHelper.translucent(this);
        mTopBar = findViewById(R.id.topbar);
        initTopBar();
        Intent intent = getIntent();
        code = intent.getStringExtra("code");
        loginbtn = findViewById(R.id.loginbtn);
        canclebtn = findViewById(R.id.canclebtn);
        canclebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancleLogin(code);
            }
        });
        loginbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dologin(code);
            }
        });
    }

    /**
     * Works the same way as dologin except for the endpoint and the wording. A failure leaves the
     * page open after the base callback has handled it.
     */
    private void cancleLogin(String code) {
        QMUITipDialog loading = new QMUITipDialog.Builder(ConfirmLoginActivity.this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在取消,请稍后...")
                .create();
        loading.show();
        Map<String, String> params = new HashMap<String, String>();
        JSONObject jso = new JSONObject();
        jso.put("code", code);
        jso.put("appcustomeruuid", AppClient.APPUUID);
        jso.put("a_t", 1);
        // The payload is turned into JSON text first, so the token carries exactly these three
        // keys signed under AppClient.UID.
        String res = JWTUtil.createJWT(AppClient.UID, jso.toJSONString(), 600000L, null);
        params.put("requestvalue", res);
        // The request runs on the io scheduler and results are observed on the main thread, so
        // loading.dismiss and finish run on the UI thread.
        mCompositeSubscription.add(AppClient.getApiService().scanlogincancel(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new SubscriberCallBack<JSONObject>() {
                            @Override
                            protected void onSuccess(final JSONObject resp) {
                                loading.dismiss();
                                ToastUtils.showToast("取消登录");
                                finish();
                            }

                            @Override
                            protected void onFailure(ResultResponse response) {
                                super.onFailure(response);
                                loading.dismiss();
                            }
                        }));

    }

    /**
     * Uses the same request shape as cancleLogin but sends it to scanloginok; success closes the
     * page with a toast.
     */
    private void dologin(String code) {
        QMUITipDialog loading = new QMUITipDialog.Builder(ConfirmLoginActivity.this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在登录,请稍后...")
                .create();
        loading.show();
        Map<String, String> params = new HashMap<String, String>();
        JSONObject jso = new JSONObject();
        jso.put("code", code);
        jso.put("appcustomeruuid", AppClient.APPUUID);
        jso.put("a_t", 1);
        String res = JWTUtil.createJWT(AppClient.UID, jso.toJSONString(), 600000L, null);
        params.put("requestvalue", res);
        mCompositeSubscription.add(AppClient.getApiService().scanloginok(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new SubscriberCallBack<JSONObject>() {
                            @Override
                            protected void onSuccess(final JSONObject resp) {
                                loading.dismiss();
                                ToastUtils.showToast("登录成功");
                                finish();
                            }

                            @Override
                            protected void onFailure(ResultResponse response) {
                                super.onFailure(response);
                                loading.dismiss();
                            }
                        }));

    }


    private void initTopBar() {
        // The close button sends the cancel request instead of just finishing, so leaving through
        // the bar also tells the server; 1001 is the button's id.
        mTopBar.addLeftTextButton("关闭", 1001).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancleLogin(code);
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }
}
