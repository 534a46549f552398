/*
 * Runs a camera QR scanner and, when the decoded text is a login payload of type "1", sends its
 * "code" to the server through scanloginpc. A status of 1 opens ConfirmLoginActivity with that
 * code, and any other status toasts and closes the screen. The activity is the scanner view's
 * delegate, so decoded text arrives in onScanQRCodeSuccess. The camera follows the visible
 * lifecycle: it is started in onStart and stopped in onStop. Request subscriptions share one
 * CompositeSubscription that onDestroy cancels.
 */
package com.zalvafen.ahgbjyv2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ScanLoginActivity extends AppCompatActivity implements QRCodeView.Delegate {
    /**
     * Holds every request started here so onDestroy can cancel them together, which keeps
     * callbacks from acting on a destroyed activity.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private QRCodeView mQRCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_login);
        mQRCodeView = (ZXingView) findViewById(R.id.zxingview);
        // Without the delegate, decoded results and camera errors would never reach this activity.
        mQRCodeView.setDelegate(this);

    }

    @Override
    protected void onStop() {
        // Releases the camera whenever the screen stops being visible; onStart reopens it.
        mQRCodeView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mQRCodeView.onDestroy();
        // Cancels pending requests so their onSuccess or onError cannot call finish or show toasts
        // after destruction.
        mCompositeSubscription.unsubscribe();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The order is camera first, then the scan-frame overlay, then recognition, so decoding
        // only begins once preview and frame are up.
        mQRCodeView.startCamera();
        mQRCodeView.showScanRect();
        mQRCodeView.startSpot();
    }


    @Override
    public void onScanQRCodeSuccess(String result) {
        // Feedback is given on every decode, including codes that are then rejected as not being a
        // login code.
        vibrate();
        // Only text starting with "{" is parsed as JSON. Anything else, text that is not JSON, or
        // JSON with no "type", shows the wrong-code toast. A "type" other than "1" shows nothing.
        if(result.startsWith("{")){
            JSONObject jsonObject;
            try {
                jsonObject = JSONObject.parseObject(result);
            } catch (JSONException e) {
                Toast.makeText(this, "请扫描正确的登录二维码", Toast.LENGTH_SHORT).show();
                return;
            }
            if(jsonObject.containsKey("type")) {
                if (jsonObject.getString("type").equals("1")) {
                    Map<String, String> map = new HashMap<>();
                    JSONObject bodyJson = new JSONObject();
                    String code=jsonObject.getString("code");
                    bodyJson.put("code",code);
                    // The body is built from the scanned code, the app's customer UUID and a_t =
                    // 1, for example {"code":"abc","appcustomeruuid":…,"a_t":1}.
                    bodyJson.put("appcustomeruuid", AppClient.APPUUID);
                    bodyJson.put("a_t", 1);
                    // The serialized body is passed with AppClient.UID to JWTUtil.createJWT, and
                    // the result goes out as the single form field "requestvalue".
                    map.put("requestvalue", JWTUtil.createJWT(AppClient.UID, bodyJson.toJSONString(), 600000L, null));
                    // The request runs on the IO scheduler and delivers on the main thread,
                    // because the callbacks start activities and show toasts.
                    mCompositeSubscription.add(AppClient.getApiService().scanloginpc(map).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SubscriberCallBack<JSONObject>() {
                                @Override
                                protected void onSuccess(JSONObject t) {
                                    // A response with no "status" key does nothing, and the
                                    // scanner screen stays open.
                                    if (t.containsKey("status")) {
                                        if (t.getInteger("status") == 1) {
                                            Intent intent = new Intent(ScanLoginActivity.this, ConfirmLoginActivity.class);
                                            // The same code that was sent to the server is handed
                                            // on, so the confirm screen works on the scanned
                                            // login.
                                            intent.putExtra("code",code);
                                            startActivity(intent);
                                            // Finishing removes the scanner from the back stack,
                                            // so Back from the confirm screen does not return
                                            // here.
                                            finish();
                                        } else {
                                            ToastUtils.showToast("扫描失败，请稍后重试!");
                                            finish();
                                        }

                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // The base callback runs first. Only an HTTP error whose code
                                    // is not 500 toasts and closes; a 500 or a non-HTTP error
                                    // leaves the screen open.
                                    super.onError(e);
                                    if (e instanceof HttpException) {
                                        if (((HttpException) e).code() != 500) {
                                            ToastUtils.showToast("系统错误,请稍后重试!");
                                            finish();
                                        }
                                    }
                                }
                            }));
                }
            }else{
                Toast.makeText(this, "请扫描正确的登录二维码", Toast.LENGTH_SHORT).show();
            }

        }else{
            Toast.makeText(this, "请扫描正确的登录二维码", Toast.LENGTH_SHORT).show();
        }
    }
    private void dologin(String code){
        Map<String, String> map = new HashMap<>();
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("code",code);
        bodyJson.put("appcustomeruuid", AppClient.APPUUID);
        bodyJson.put("a_t", 1);
        map.put("requestvalue", JWTUtil.createJWT(AppClient.UID, bodyJson.toJSONString(), 600000L, null));
        mCompositeSubscription.add(AppClient.getApiService().scanloginok(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject t) {
System.out.println(t);
                    }
                }));
    }
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 200 milliseconds.
        vibrator.vibrate(200);
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
    }
    @Override
    public void onScanQRCodeOpenCameraError() {
        // A camera failure only shows a short toast, and the activity stays open without a
        // preview.
        Toast.makeText(this,"error",Toast.LENGTH_SHORT).show();
    }
}
