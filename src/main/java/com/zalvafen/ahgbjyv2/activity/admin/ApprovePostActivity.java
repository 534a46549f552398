/*
 * Shows one post, chosen by the "id" intent extra, for an administrator to approve or reject, then
 * submits the decision. onCreate binds the views and loads detail through postdetailById when an
 * id is present. init then wires the back button, the radio group that sets seltype, and the
 * submit button that calls postInspectApi. Both requests put their JSON body inside a JWT in the
 * "requestvalue" field and are added to one CompositeSubscription. A successful submit closes the
 * screen.
 */
package com.zalvafen.ahgbjyv2.activity.admin;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class ApprovePostActivity extends QMUIActivity {
    /**
     * Collects the detail and submit request subscriptions.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    TextView title;
    TextView bkmc;
    TextView szjg;
    TextView lxsj;
    TextView bgdh;
    TextView ctdt;
    TextView content;
    TextView ftr;
    EditText gtnr;
    EditText spyj;
    private RadioGroup spresult;
    Button submitbtn;
    QMUITopBar mTopBar;
    /**
     * Set from the intent in onCreate. It stays null when the extra is absent, and then no request
     * is made at load.
     */
    String id=null;
    /**
     * Sent as "flag": 1 for the R.id.tg button and 2 for R.id.btg. Starting at 1 means a submit
     * without touching the group sends flag 1.
     */
    Integer seltype=1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approve_post);
        mTopBar=(QMUITopBar)findViewById(R.id.topbar);
        // Must be read before loadData, which puts it into the request body as "postid".
        id =getIntent().getStringExtra("id");
        ftr =(TextView)findViewById(R.id.ftr);
        spresult =(RadioGroup)findViewById(R.id.spresult);
        title =(TextView)findViewById(R.id.title);
        content =(TextView)findViewById(R.id.content);
        bkmc =(TextView)findViewById(R.id.bkmc);
        ctdt =(TextView)findViewById(R.id.ctdt);
        gtnr =(EditText)findViewById(R.id.gtnr);
        spyj =(EditText)findViewById(R.id.spyj);
        szjg =(TextView)findViewById(R.id.szjg);
        lxsj =(TextView)findViewById(R.id.lxsj);
        bgdh =(TextView)findViewById(R.id.bgdh);
        submitbtn =(Button)findViewById(R.id.submitbtn);
        if(id!=null){
            loadData();
        }else{
            // With no id the screen cannot show a post, so it toasts and closes.
            ToastUtils.showToastLong("缺少参数，请联系管理员");
            finish();
        }
        // Runs in both branches; finish only schedules the close, and the views it wires are
        // already bound.
        init();
    }
    public void init(){
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTopBar.setTitle(R.string.app_name);
        spresult.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                //获取变更后的选中项的ID
                RadioButton rb =(RadioButton)findViewById(checkedId);
                // Any other checked id leaves seltype as it was.
                if(rb.getId()==R.id.tg){
                    seltype=1;
                }else if(rb.getId()==R.id.btg){
                    seltype=2;
                }

            }
        });
        submitbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The body is rebuilt on each click from the current id, seltype and both text
                // fields, so edits made after loading are included.
                Map<String, String> map = new HashMap<>();
                JSONObject bodyJson = new JSONObject();
                bodyJson.put("appcustomeruuid", AppClient.APPUUID);
                bodyJson.put("postid",id);
                bodyJson.put("flag",seltype);
                // An empty opinion is sent as the fixed default text, whichever flag is chosen.
                if(TextUtils.isEmpty(spyj.getText())){
                    bodyJson.put("msg","同意");
                }else{
                    bodyJson.put("msg",spyj.getText().toString());
                }
                // Empty content is sent as "" instead of being left out, so the "content" key is
                // always present.
                if(TextUtils.isEmpty(gtnr.getText().toString())){
                    bodyJson.put("content","");
                }else{
                    bodyJson.put("content",gtnr.getText().toString());
                }
                bodyJson.put("a_t", 1);
                // Like every request here, the serialized body is passed to JWTUtil.createJWT with
                // AppClient.UID and sent as the "requestvalue" form field.
                map.put("requestvalue", JWTUtil.createJWT(AppClient.UID, bodyJson.toJSONString(), 600000L, null));

                mCompositeSubscription.add(AppClient.getApiService().postInspectApi(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SubscriberCallBack<JSONObject>() {
                            @Override
                            protected void onSuccess(JSONObject t) {
                                // Only a successful response closes the screen; failures go to
                                // SubscriberCallBack and the form stays open for another try.
                                finish();
                            }

                        }));

            }
        });
    }
    /**
     * Fetches the post detail for id and fills the read-only fields when the main thread receives
     * it.
     */
    public void loadData(){
        Map<String, String> map = new HashMap<>();
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("appcustomeruuid", AppClient.APPUUID);
        bodyJson.put("postid",id);
        bodyJson.put("a_t", 1);
        map.put("requestvalue", JWTUtil.createJWT(AppClient.UID, bodyJson.toJSONString(), 600000L, null));

        mCompositeSubscription.add(AppClient.getApiService().postdetailById(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject t) {
                        bkmc.setText(t.getString("regionname"));
                        ctdt.setText(t.getString("createDate"));
                        // From Android N, fromHtml takes a mode flag and the compact mode is used;
                        // older versions use the single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            content.setText(Html.fromHtml(t.getString("content"), Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            content.setText(Html.fromHtml(t.getString("content")));
                        }
                        ftr.setText(t.getString("createUserName"));
                        title.setText(t.getString("name"));
                        // The generic fields pobj1, pobj2 and pobj3 fill szjg, lxsj and bgdh, in
                        // that order.
                        szjg.setText(t.getString("pobj1"));
                        lxsj.setText(t.getString("pobj2"));
                        bgdh.setText(t.getString("pobj3"));
                    }

                }));
    }
}
