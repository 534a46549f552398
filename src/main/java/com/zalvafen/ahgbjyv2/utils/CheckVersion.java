/*
 * Fetches the version file asynchronously with OkHttp and parses it with fastjson on the network
 * thread. It then hands the result to the main thread, where versionCode is compared with the
 * installed one. A higher remote code opens a two-button dialog; otherwise a toast appears only
 * when showLatest is set. Network errors, non-2xx replies, unparsable bodies and a missing
 * versionCode all end silently, even when showLatest is true.
 */
package com.zalvafen.ahgbjyv2.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 版本检查：读取 checkUrl 指向的 v.json
 * {"versionCode":12,"versionName":"2.1.0","url":"http://.../app.apk","desc":"..."}，
 * versionCode 大于本机版本时弹出升级对话框，"立即升级"用浏览器下载 url。
 */
public class CheckVersion {
    private static final String TAG = "CheckVersion";
    /**
     * Must be assigned before update is called; the request is built from it on each call.
     */
    public static String checkUrl;

    /**
     * showLatest: also tell the user when the installed version is already the newest.
     */
    public static void update(final Context context, final boolean showLatest) {
        // Created on the caller's thread but bound to the main looper, so the dialog and the toast
        // run on the UI thread even though OkHttp calls back on its own thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(checkUrl).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "check version failed " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // Closing here releases the connection; on the success path, reading the body
                    // with string() closes it.
                    response.close();
                    return;
                }
                final JSONObject v;
                try {
                    v = JSONObject.parseObject(response.body().string());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (v == null || v.getInteger("versionCode") == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a remote 12 against an installed 11 opens the dialog; against
                        // an installed 12 or 13 it only toasts, and only when showLatest is set.
                        if (v.getIntValue("versionCode") > getVersionCode(context)) {
                            showDialog(context, v);
                        } else if (showLatest) {
                            Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private static int getVersionCode(Context context) {
        try {
            // A lookup failure gives 0, so any positive remote versionCode then counts as newer.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static void showDialog(final Context context, final JSONObject v) {
        String desc = v.getString("desc");
        new QMUIDialog.MessageDialogBuilder(context)
                .setTitle("发现新版本 " + (v.getString("versionName") == null ? "" : v.getString("versionName")))
                .setMessage(desc == null ? "是否升级到最新版本?" : desc)
                .addAction("以后再说", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                })
                .addAction("立即升级", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        // Asks the browser to open url; FLAG_ACTIVITY_NEW_TASK lets the start work
                        // from a non-Activity context.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getString("url")));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .create().show();
    }
}
