/*
 * Lets the user take or pick a photo, cropped square and compressed, uploads it and returns the
 * server's resulting address to the caller. onCreate chooses camera or gallery from the takephoto
 * extra and hands the photo library a fresh temp file. The library's takeSuccess callback starts a
 * thread that runs the blocking upload, whose result reaches the handler. The handler finishes
 * with result code 1 and a url extra that is null on any failure, while cancelling finishes
 * without setting a result.
 */
package com.zalvafen.ahgbjyv2.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.devio.takephoto.app.TakePhoto;
import org.devio.takephoto.app.TakePhotoActivity;
import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.model.TakePhotoOptions;

public class PhotoActivity extends TakePhotoActivity {
    private static final String TAG = "TakePhoto";
    QMUITipDialog loading = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loading = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载...")
                .create();
        // Each launch gets a new file named by the current milliseconds in a temp folder on
        // external storage; the folder is created when missing so the output can be written there.
        File file = new File(Environment.getExternalStorageDirectory(),
                "/temp/" + System.currentTimeMillis() + ".jpg");
        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
        Uri imageUri = Uri.fromFile(file);
        // 0, which is also the default when the extra is absent, takes a new picture with the
        // camera; any other value picks from the gallery.
        Integer method = getIntent().getIntExtra("takephoto", 0);
        // 设置压缩和剪切
        configCompress(getTakePhoto());
        // Compression and options are configured before the pick starts so that they apply to its
        // result.
        configTakePhotoOption(getTakePhoto());
        if (method == 0) {
            getTakePhoto().onPickFromCaptureWithCrop(imageUri, getCropOptions());
        } else {
            getTakePhoto().onPickFromGalleryWithCrop(imageUri, getCropOptions());
        }
    }


    /**
     * 图像配置
     */
    private void configTakePhotoOption(TakePhoto takePhoto) {
        TakePhotoOptions.Builder builder = new TakePhotoOptions.Builder();
        builder.setWithOwnGallery(true);// 设置是否使用本地图库
        builder.setCorrectImage(false);
        takePhoto.setTakePhotoOptions(builder.create());
    }

    /**
     * 压缩配置
     */
    private void configCompress(TakePhoto takePhoto) {
        // Caps the image at 800 pixels and drops the uncompressed original; takeSuccess uploads
        // the compressed path.
        CompressConfig config = new CompressConfig.Builder().setMaxPixel(800).enableReserveRaw(false).create();
        takePhoto.onEnableCompress(config, true);
    }

    /**
     * 图片剪切配置
     */
    private CropOptions getCropOptions() {
        CropOptions.Builder builder = new CropOptions.Builder();
        // A 1:1 aspect gives a square crop.
        builder.setAspectX(1).setAspectY(1);
        builder.setWithOwnCrop(false);
        return builder.create();
    }

    @Override
    public void takeCancel() {
        super.takeCancel();
        finish();
    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and may dismiss
     * the dialog and finish. Success and failure both end here with result code 1, and url may be
     * null, which the caller must check.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loading.dismiss();
            String data = msg.getData().getString("url");
            if (data != null) {
                url = data;
            } else {
                url = null;
            }
            Intent intent = new Intent();
            intent.putExtra("url", url);
            setResult(1, intent);
            finish();
            Log.i(TAG, "请求结果:" + data);
        }
    };
    String url;

    @Override
    public void takeSuccess(final TResult result) {
        super.takeSuccess(result);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // upload blocks on the network, so it runs off the main thread; a null url still
                // reaches the handler, so the dialog closes and the activity finishes in both
                // cases.
                String url = upload(new File(result.getImage().getCompressPath()));
                if (url == null) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("url", null);
                    msg.setData(data);
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("url", url);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

            }
        }).start();
    }

    /**
     * Posts the file as a multipart form together with the user id, authorized by a signed token
     * in the requestvalue header whose claims carry the organisation and customer ids from
     * AppClient. Returns the data field only when the reply's code is 0; a non-zero code, an
     * unparsable body or a network error yields null.
     */
    public String upload(File file) {
        // The dialog is shown through the UI thread because upload itself is called from a worker
        // thread.
        PhotoActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loading.show();
            }
        });
        String jsonString = null;
        OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
        MediaType mediaType = MediaType.parse("image/png");
        RequestBody body = RequestBody.create(mediaType, file);
        JSONObject json = new JSONObject();
        json.put("a_t", 1);
        json.put("oorganid", AppClient.OORGANID);
        json.put("appcustomeruuid", AppClient.APPUUID);
        String jwt = JWTUtil.createJWT(AppClient.UID, json.toJSONString(), 600000L, null);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        RequestBody requestBody = builder.setType(MultipartBody.FORM)
                .addFormDataPart("imageInput", AppClient.UID + "hd.jpg", body)
                .addFormDataPart("userid", AppClient.UID)
                .build();
        //3.构造Request->FormBody->RequestBody
        Request request = new Request.Builder()
                .addHeader("requestvalue", jwt)
                .url(AppClient.API_SERVER_URL + "uploadImages.do")
                .post(requestBody)
                .build();
        //4.将Request封装为Call
        Call call = okHttpClient.newCall(request);
        //5.执行Call，得到Response
        Response response;
        try {
            response = call.execute();
            // Reads the whole reply as text; a body that is not JSON throws JSONException, which
            // is caught below and leads to null.
            jsonString = response.body().string();

            Log.d(TAG, " upload jsonString =" + jsonString);
            JSONObject jb = JSONObject.parseObject(jsonString);

            if (jb != null && Integer.valueOf(0).equals(jb.getInteger("code"))) {
                return jb.getString("data");
            }

        } catch (IOException e) {
            Log.d(TAG, "upload IOException ", e);
        } catch (JSONException je) {
            Log.d(TAG, "upload JSONException ", je);
        }

        return null;
    }

}
