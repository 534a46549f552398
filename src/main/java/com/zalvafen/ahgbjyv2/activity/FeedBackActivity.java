/*
 * Takes a problem description from one text box and sends it to the server as a work item, then
 * reports the result in a toast. onCreate wires the back button and the submit button, and the
 * submit button refuses empty text before calling submit(). The POST body is an empty form: the
 * fields travel in the "requestvalue" header, as a token that JWTUtil builds from a JSON object.
 * OkHttp answers on a worker thread, so both outcomes go through show(), which moves to the UI
 * thread and closes the screen only on success.
 */
package com.zalvafen.ahgbjyv2.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 描述:       报告问题（提交工单）
 */
public class FeedBackActivity extends QMUIActivity {
    QMUITopBar mTopBar;
    EditText content;
    /**
     * One client serves every submit from this activity. Each tap enqueues a new call, so two
     * quick taps send two reports.
     */
    OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        mTopBar = findViewById(R.id.topbar);
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTopBar.setTitle("报告问题");
        content = findViewById(R.id.content);
        Button submit = findViewById(R.id.submitbtn);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TextUtils.isEmpty is true only for null or zero length, so text made only of
                // spaces passes and is sent.
                if (TextUtils.isEmpty(content.getText())) {
                    ToastUtils.showToast("请填写问题描述");
                    return;
                }
                submit();
            }
        });
    }

    private void submit() {
        JSONObject data = new JSONObject();
        data.put("appcustomeruuid", AppClient.APPUUID);
        data.put("content", content.getText().toString());
        // Device string built from the OS release and the model. Example: release "9" gives
        // "Android 9 / " followed by Build.MODEL.
        data.put("parameter", "Android " + Build.VERSION.RELEASE + " / " + Build.MODEL);
        Request request = new Request.Builder().url(AppClient.API_SERVER_URL + "work/savework.do")
                .header("requestvalue", JWTUtil.createJWT(AppClient.UID, data.toJSONString(), 600000L, null))
                .post(new FormBody.Builder().build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                show("提交失败,请检查网络", false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The reply body is read as JSON. A code of 0 counts as success; any other code
                // shows the server's "msg" and leaves the screen open, so the text can be sent
                // again.
                JSONObject jso = JSONObject.parseObject(response.body().string());
                boolean ok = jso.getIntValue("code") == 0;
                show(ok ? "提交成功" : jso.getString("msg"), ok);
            }
        });
    }

    /**
     * runOnUiThread is needed because the OkHttp callbacks that call this run off the main thread,
     * and the toast and finish() must run on it.
     */
    private void show(final String msg, final boolean close) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(msg);
                if (close) {
                    finish();
                }
            }
        });
    }
}
