/*
 * Shows one work item, chosen by the "id" intent extra, and lets an administrator reply to it and
 * close it. onCreate binds the views and wires the submit button, then sets up the top bar, reads
 * the id and loads detail through adminworkdetail. Submit sends the reply text through closework
 * and finishes on success. Both requests carry their JSON body as a JWT in the "requestvalue" form
 * field, and both are collected in one CompositeSubscription.
 */
package com.zalvafen.ahgbjyv2.activity.admin;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ApproveWorkActivity extends QMUIActivity {
    private QMUITopBar mTopBar;
    TextView userorgan;
    TextView phone;
    TextView ctdt;
    TextView xyxm;
    TextView gly;
    TextView zhzt;
    TextView gdtype;
    TextView briday;
    TextView content;
    EditText hfnr;
    Button submitbtn;
    /**
     * Assigned in onCreate after the submit listener is attached. The listener reads it only at
     * click time, so it sees the loaded value.
     */
    String id = null;
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approve_work);
        mTopBar = (QMUITopBar) findViewById(R.id.topbar);
        gdtype = (TextView) findViewById(R.id.gdtype);
        ctdt = (TextView) findViewById(R.id.ctdt);
        xyxm = (TextView) findViewById(R.id.studentname);
        zhzt = (TextView) findViewById(R.id.zhzt);
        briday = (TextView) findViewById(R.id.briday);
        userorgan = (TextView) findViewById(R.id.userorgan);
        phone = (TextView) findViewById(R.id.phone);
        content = (TextView) findViewById(R.id.content);
        gly = (TextView) findViewById(R.id.gly);
        hfnr = (EditText) findViewById(R.id.hfnr);
        submitbtn = (Button) findViewById(R.id.submitbtn);
        // The listener is attached before the id check, so even when the id is missing it exists
        // for the short time before the screen closes.
        submitbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty reply is refused with a toast and no request is made. A reply is
                // required, unlike the approval screen, which falls back to a default text.
                if (TextUtils.isEmpty(hfnr.getText())) {
                    ToastUtils.showToastLong("请输入回复意见");
                } else {
                    Map<String, String> map = new HashMap<>();
                    JSONObject bodyJson = new JSONObject();
                    bodyJson.put("appcustomeruuid", AppClient.APPUUID);
                    bodyJson.put("workid", id);
                    // The reply text goes out as "msg", together with "workid" taken from the
                    // intent id.
                    bodyJson.put("msg", hfnr.getText().toString());
                    bodyJson.put("a_t", 1);
                    // The body is passed to JWTUtil.createJWT with AppClient.UID and sent as the
                    // "requestvalue" form field.
                    map.put("requestvalue", JWTUtil.createJWT(AppClient.UID, bodyJson.toJSONString(), 600000L, null));
                    mCompositeSubscription.add(AppClient.getApiService().closework(map)
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SubscriberCallBack<JSONObject>() {
                                @Override
                                protected void onSuccess(JSONObject t) {
                                    // Only success closes the screen; on failure the typed reply
                                    // stays in place for another try.
                                    finish();

                                }

                            }));
                }
            }
        });
        initTopBar();
        // Read after the top bar is set up but before loadData, which needs it for "workid".
        id = getIntent().getStringExtra("id");
        if (id != null) {
            loadData();
        } else {
            // Without an id there is no work item to show, so the screen toasts and closes.
            ToastUtils.showToastLong("缺少参数，请联系管理员");
            finish();
        }

    }

    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * Fetches the work item for id, then fills the read-only views on the main thread.
     */
    public void loadData() {
        Map<String, String> map = new HashMap<>();
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("appcustomeruuid", AppClient.APPUUID);
        bodyJson.put("workid", id);
        bodyJson.put("a_t", 1);
        map.put("requestvalue", JWTUtil.createJWT(AppClient.UID, bodyJson.toJSONString(), 600000L, null));

        mCompositeSubscription.add(AppClient.getApiService().adminworkdetail(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject t) {
                        // Most fields come from the nested "work" object, for example
                        // {"work":{"workUserName":…,"phone":…},"pobj1":…}.
                        xyxm.setText(t.getJSONObject("work").getString("workUserName"));
                        gly.setText(t.getJSONObject("work").getString("handleUserName"));
                        briday.setText(t.getJSONObject("work").getString("briday"));
                        // pobj1 is read from the top-level response, not from "work", and fills
                        // the organisation view.
                        userorgan.setText(t.getString("pobj1"));
                        ctdt.setText(t.getJSONObject("work").getString("createdt"));
                        phone.setText(t.getJSONObject("work").getString("phone"));
                        zhzt.setText(t.getJSONObject("work").getString("zhzt"));
                        content.setText(t.getJSONObject("work").getString("content"));

                    }

                }));
    }

}
