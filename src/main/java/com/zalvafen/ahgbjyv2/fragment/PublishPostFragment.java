/*
 * Form for starting a new forum topic. newInstance stores the forum id in the static fid. The
 * publish button checks that title and content are both filled, hides the keyboard, shows a
 * loading dialog and sends a signed request with forumID, userName, title and content. On success
 * a success tip appears, and 1500 ms later the fragment pops itself and closes the tip; on error
 * or failure only the loading dialog closes and the typed text stays. The close button just
 * empties both fields.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.DeviceUtils;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PublishPostFragment extends BaseFragment {
    QMUITopBar mTopBar;
    EditText title;
    EditText content;
    Button publish;
    Button close;
       /**
        * Holds the publish request so onDestroy can cancel it.
        */
       private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

   @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.publish_post, null);
        this.mTopBar = (QMUITopBar)root.findViewById(R.id.topbar);
        title=(EditText)root.findViewById(R.id.title);
        // Focus starts in the title field.
        title.requestFocus();
        content=(EditText)root.findViewById(R.id.content);
        publish=(Button)root.findViewById(R.id.submitbtn);
       // Shown when publishing starts and dismissed when the reply arrives or the request fails.
       QMUITipDialog loading=new QMUITipDialog.Builder(getContext())
               .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
               .setTipWord("正在发表帖子,请稍等...")
               .create();
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must have text; if either is empty, a toast is shown and no request
                // is made.
                if(title.getText().toString().equals("")||content.getText().toString().equals(""))
                {
                    ToastUtils.showToast("请输入帖子内容");
                    return;
                }
                DeviceUtils.closeInput(getContext(),content);
                loading.show();
                Map<String,String> params=new HashMap<>();
                JSONObject object=new JSONObject();
                object.put("appcustomeruuid",AppClient.APPUUID);
                object.put("forumID",fid);
                // userName here is always USERACCOUNT, with no fallback to RealName as in replies.
                object.put("userName",AppClient.USERACCOUNT);
                object.put("content",content.getText().toString());
                object.put("title",title.getText().toString());
                // The JSON is wrapped in a JWT keyed by UID and sent as the requestvalue form
                // field.
                params.put("requestvalue",JWTUtil.createJWT(AppClient.UID,object.toJSONString(),10*60*1000,null));
                mCompositeSubscription.add(AppClient.getApiService().publishpost(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SubscriberCallBack<JSONObject>() {
                            @Override
                            protected void onSuccess(JSONObject jsonObject) {
                                loading.dismiss();
                                QMUITipDialog tipDialog = new QMUITipDialog.Builder(getContext())
                                .setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS)
                                        .setTipWord("发帖成功!")
                                        .create();
                                tipDialog.show();
                                // The delay is posted to the publish button's handler so the
                                // success tip stays visible for 1500 ms before popBackStack runs;
                                // the tip is dismissed after the pop.
                                publish.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        popBackStack();
                                        tipDialog.dismiss();
                                    }
                                }, 1500);
                            }

                            @Override
                            protected void onError() {
                                super.onError();
                                loading.dismiss();
                            }

                            @Override
                            protected void onFailure(ResultResponse response) {
                                super.onFailure(response);
                                loading.dismiss();
                            }
                        }));
            }
        });
        close=(Button)root.findViewById(R.id.closebtn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties both inputs and returns focus to the title; nothing is sent.
                title.setText("");content.setText("");
                title.requestFocus();
            }
        });
       initTopBar();
       return root;
    }
    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }
    /**
     * Static, so it is shared by every instance: the last forumID passed to newInstance is the one
     * any open instance publishes to.
     */
    static String fid;
    /**
     * Stores the forum id in the static field rather than in the arguments, so it must run before
     * publish is pressed.
     */
    public static PublishPostFragment newInstance(String forumID) {
       PublishPostFragment fragment=new PublishPostFragment();
       fid=forumID;
       return fragment;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a publish request that is still pending when the fragment is destroyed.
        mCompositeSubscription.unsubscribe();
    }
    @Override
    protected boolean handlerBackPress() {
        return false;
    }
}
