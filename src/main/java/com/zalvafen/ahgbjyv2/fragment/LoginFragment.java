/*
 * Shows a login form, fills it from saved settings and sends the typed name and password through
 * AppClient's API service, running the request on an IO thread and handling the reply on the main
 * thread. A reply with state "1" fills AppClient's static session fields, saves them to SQLite and
 * to the LOGIN_INFOS preferences, then opens the screen described by the ItemDescription given to
 * newInstance, or pops back when there is none. Any other reply clears both fields and shows an
 * error. When both saved values are present, the login starts by itself while the view is created.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.FindPasswordActivity;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.model.ItemDescription;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.Aes;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LoginFragment extends BaseFragment{

    QMUITopBar mTopBar;
    EditText username;
    EditText passwd;
    TextView lostpwdbtn;

    /**
     * Holds the dialog of the latest attempt so both result callbacks can dismiss it; each click
     * builds a new one.
     */
    QMUITipDialog loading = null;

    /**
     * Collects every login request's subscription so onDestroy can unsubscribe them all, which
     * stops callbacks from reaching views after the fragment is gone.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    Button loginbtn;

    /**
     * Sets up the back button, which acts in one of three ways: it starts NMainPage, asks whether
     * to quit, or pops the back stack.
     */
    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With exactly one back stack entry, popping would leave nothing to show, so the
                // main page is started instead.
                if(getBaseFragmentActivity().getSupportFragmentManager().getBackStackEntryCount()==1){
                    getBaseFragmentActivity().startFragment(new NMainPage());
                    return;
                }
                // A null APPUUID means no session is held, so the user must choose between staying
                // on this screen and quitting the app.
                if(AppClient.APPUUID==null){
                    final QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(getContext())
                            .setTitle("是否退出登录")
                            .setMessage("系统需要登录后访问,是否要退出?")
                            .addAction("取消", new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    dialog.dismiss();
                                }
                            })
                            .addAction("退出登录", new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    // Clears the session fields before System.exit ends the
                                    // process.
                                    AppClient.APPUUID = null;
                                    AppClient.DomainID = null;
                                    AppClient.UID = null;
                                    AppClient.RealName = null;
                                    dialog.dismiss();
                                    System.exit(0);
                                }
                            });
                    builder.create().show();
                } else {
                    popBackStack();
                }
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_login, null);
        mTopBar = root.findViewById(R.id.topbar);
        username = root.findViewById(R.id.username);
        passwd = root.findViewById(R.id.passwd);
        lostpwdbtn = root.findViewById(R.id.lostpwd);
        // Reads the same file and keys that a successful login writes, so the last working
        // credentials reappear; each value is an empty string when nothing is saved.
        SharedPreferences shared = getContext().getSharedPreferences("SETTING_Infos", Context.MODE_PRIVATE);
        String usernameText = shared.getString("userNameText", "");
        String passwordText = shared.getString("passwordText", "");
        username.setText(usernameText);
        passwd.setText(passwordText);
        lostpwdbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FindPasswordActivity.class));
            }
        });
        loginbtn = root.findViewById(R.id.loginbtn);
        initTopBar();
        loginbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is checked first, then the password. A request is sent only when
                // both are non-empty.
                if(TextUtils.isEmpty(username.getText().toString())){
                    ToastUtils.showToast("请输入用户名");
                } else if(TextUtils.isEmpty(passwd.getText().toString())){
                    ToastUtils.showToast("请输入密码");
                } else {
                    loading = new QMUITipDialog.Builder(getContext())
                            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                            .setTipWord("登陆中,请稍后...")
                            .create();
                    loading.show();
                    // Both values pass through Aes.aesEncrypt before userLogin. subscribeOn moves
                    // the network call to the IO scheduler, and observeOn brings the callbacks
                    // back to the main thread so they can touch views and dialogs.
                    mCompositeSubscription.add(AppClient.getApiService().userLogin(Aes.aesEncrypt(username.getText().toString()),
                            Aes.aesEncrypt(passwd.getText().toString()))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SubscriberCallBack<JSONObject>(){
                                @Override
                                protected void onError() {
                                    // Lets SubscriberCallBack do its own error handling first,
                                    // then removes the loading dialog so the form is usable again.
                                    super.onError();
                                    if(loading!=null && loading.isShowing()){
                                        loading.dismiss();
                                    }
                                }
                                @Override
                                protected void onSuccess(JSONObject t) {
                                    loading.dismiss();
                                    // A null reply is treated like wrong credentials: both fields
                                    // are cleared and the username gets focus.
                                    if(t==null){
                                        Toast.makeText(getContext(),"用户名密码错误,请重新输入",Toast.LENGTH_LONG).show();
                                        username.setText("");
                                        passwd.setText("");
                                        username.requestFocus();
                                        return;
                                    }
                                    // fastjson's getString gives null for a missing key, which is
                                    // reported as a communication error. Any other value, for
                                    // example "0", counts as wrong credentials; only "1" goes on.
                                    String state = t.getString("state");
                                    if(state==null){
                                        Toast.makeText(getContext(),"平台通讯错误，请稍后再试",Toast.LENGTH_LONG).show();
                                        username.setText("");
                                        passwd.setText("");
                                        username.requestFocus();
                                        return;
                                    }
                                    if(!("1".equals(state))){
                                        Toast.makeText(getContext(),"用户名密码错误,请重新输入",Toast.LENGTH_LONG).show();
                                        username.setText("");
                                        passwd.setText("");
                                        username.requestFocus();
                                        return;
                                    }
                                    AppClient.APPUUID = t.getString("appcustomeruuid");
                                    // If userinfo or loginName is missing, the exception is only
                                    // printed and USERACCOUNT keeps its earlier value.
                                    try{
                                        AppClient.USERACCOUNT = t.getJSONObject("userinfo").getString("loginName");
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    // The typed credentials are saved only after state "1", so the
                                    // automatic login at view creation replays only values that
                                    // worked once.
                                    SharedPreferences shared = getContext().getSharedPreferences("SETTING_Infos", Context.MODE_PRIVATE);
                                    shared.edit()
                                            .putString("judgeText", "yes")
                                            .putString("userNameText", username.getText().toString())
                                            .putString("passwordText", passwd.getText().toString())
                                            .commit();
                                    AppClient.UID = t.getString("userID");
                                    // imagePath is a relative path joined to the resource base.
                                    // When it is null, uimg becomes null rather than the bare base
                                    // string.
                                    String userimg = t.getJSONObject("userinfo").getString("imagePath");
                                    if(userimg!=null){
                                        AppClient.uimg = "http://www.training-portal.example/resources"+t.getJSONObject("userinfo").getString("imagePath");
                                    }else{
                                        AppClient.uimg = null;
                                    }
                                    // Always set to "-" on success; in this code it is only reset
                                    // to null by the quit action.
                                    AppClient.DomainID = "-";
                                    AppClient.RealName = t.getJSONObject("userinfo").getString("userName");

                                    //数据持久化
                                    AppClient.OORGANID = t.getJSONObject("userinfo").getString("oorganid");
                                    // Errors from updateUserInfo are printed and not rethrown, so
                                    // sdb is still closed below and the preference save still
                                    // runs.
                                    SQLiteDB sdb = new SQLiteDB(getContext());
                                    try{
                                        sdb.updateUserInfo(AppClient.APPUUID, AppClient.UID, AppClient.OORGANID, AppClient.RealName,AppClient.USERACCOUNT);
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    sdb.close();
                                    // The session values go to LOGIN_INFOS, a separate file from
                                    // the SETTING_Infos credentials.
                                    SharedPreferences sp = getContext().getSharedPreferences("LOGIN_INFOS", Context.MODE_PRIVATE);
                                    sp.edit()
                                            .putString("APPUUID", AppClient.APPUUID)
                                            .putString("UID", AppClient.UID)
                                            .putString("UIMG", AppClient.uimg)
                                            .putString("OORGANID", AppClient.OORGANID)
                                            .putString("REALNAME", AppClient.RealName)
                                            .putString("USERACCOUNT",AppClient.USERACCOUNT)
                                            .commit();
                                    if(item!=null){
                                        BaseFragment o = null;
                                        if(item.getmKitDetailDescription().startsWith("http://")){
                                            o = WebViewFragment.newInstance(item.getmKitDetailDescription(), true);
                                        }else{
                                            try {
                                                o = (BaseFragment) item.getFragmentClass().newInstance();
                                            } catch (java.lang.InstantiationException e) {
                                                e.printStackTrace();
                                            } catch (IllegalAccessException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if(o!=null){
                                            // Replaces this login screen with the chosen target.
                                            startFragmentAndDestroyCurrent(o,false);
                                        } else {
                                            ToastUtils.showToast("系统错误,请退出后重试");
                                        }
                                    }else{
                                        // With no target, the fragment pops back to whatever
                                        // screen opened the login.
                                        popBackStack();
                                    }
                                }
                            }));
                }
            }
        });
        // performClick runs the listener set above, so it must come after setOnClickListener; both
        // fields already hold the saved non-empty values, so validation passes and the request
        // starts at once.
        if(!TextUtils.isEmpty(usernameText) && !TextUtils.isEmpty(passwordText)){
            loginbtn.performClick();
        }
        return root;
    }

    /**
     * A null item leaves the field null, so a successful login simply pops back instead of opening
     * a screen.
     */
    public static LoginFragment newInstance(final ItemDescription item){
        LoginFragment fragment = new LoginFragment();
        if(item!=null){
            fragment.item = item;
        }
        return fragment;
    }

    ItemDescription item;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing here cancels any login still in flight, so onSuccess cannot dismiss
        // dialogs or edit fields of a destroyed view.
        mCompositeSubscription.unsubscribe();
    }

    @Override
    protected boolean handlerBackPress() {

        return false;
    }

}
