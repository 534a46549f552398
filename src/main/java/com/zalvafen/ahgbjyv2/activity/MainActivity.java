/*
 * Hosts the app's bottom-tab navigation. On creation it copies the saved login state from shared
 * preferences into the static fields of AppClient. It then wires each tab to swap a newly built
 * page into the content container, and puts IndexFragment on the back stack as the first page. It
 * also subscribes to the start, update and stop trace events on RxBus and forwards each to
 * TraceTimeService, and starts PlayService. Subscriptions taken here are released in onDestroy,
 * and every resource lookup goes through getResources, which pins the font scale to 1.
 */
package com.zalvafen.ahgbjyv2.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.zalvafen.ahgbjyv2.AhgbjyApplication;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.fragment.CourseListFragment;
import com.zalvafen.ahgbjyv2.fragment.IndexFragment;
import com.zalvafen.ahgbjyv2.fragment.LoginFragment;
import com.zalvafen.ahgbjyv2.fragment.NMainPage;
import com.zalvafen.ahgbjyv2.fragment.PersonalFragment;
import com.zalvafen.ahgbjyv2.fragment.exam.OtherExamFragment;
import com.zalvafen.ahgbjyv2.fragment.listen.PlayService;
import com.zalvafen.ahgbjyv2.fragment.listen.event.RxBus;
import com.zalvafen.ahgbjyv2.fragment.listen.event.StartTraceEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.StopTraceEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.UpdateTraceEvent;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.Aes;
import com.zalvafen.ahgbjyv2.utils.NetWork;
import com.zalvafen.ahgbjyv2.utils.TraceTimeService;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.LitePal;

import pub.devrel.easypermissions.EasyPermissions;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MainActivity extends BaseFragmentActivity {

    /**
     * Holds the three RxBus subscriptions made in registerTimeTraceService; unsubscribing it in
     * onDestroy stops trace events from reaching TraceTimeService through this activity once it is
     * gone.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Assigned in onCreate after setContentView; onBackPressed and selectItem dereference it, so
     * they rely on onCreate having run first.
     */
    BottomBar bottomBar;

    @Override
    public Resources getResources() {
        // Runs on every resource lookup, so text sizes ignore the user's system font size. For
        // example, with a fontScale of 1.3 the configuration is set back to 1 and pushed with
        // updateConfiguration before the resources are returned. The check skips that update when
        // the scale is already 1.
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        //防止系统字体影响
        if (configuration.fontScale != 1) {
            configuration.fontScale = 1;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    Message m = null;

    @Override
    public void onBackPressed() {
        // Both branches end in the default back handling. With one entry left or none, the index
        // tab is selected first; that runs the tab listener, whose replace is never added to the
        // back stack.
        int backCount = getSupportFragmentManager().getBackStackEntryCount();

        if (backCount > 1) {
            super.onBackPressed();
        } else {
            bottomBar.selectTabWithId(R.id.tab_index);
            super.onBackPressed();
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context sends views inflated by this activity through ViewPump's
        // inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    private void testuid() {
        String SETTING_Infos = "SETTING_Infos";
        SharedPreferences setting = getSharedPreferences(SETTING_Infos, Context.MODE_PRIVATE);
        String userName = setting.getString("userNameText", "");
        String userPwd = setting.getString("passwordText", "");
        if (AppClient.UID != null) {
            if (NetWork.checkNetWorkType(MainActivity.this) == 0) {
                return;
            } else {
                Map<String, String> map = new HashMap<>();
                JSONObject jsonob = new JSONObject();
                jsonob.put("appcustomeruuid", AppClient.APPUUID);
                String jwt = JWTUtil.createJWT(AppClient.UID, jsonob.toJSONString(), 600000L, null);
                map.put("requestvalue", jwt);
                Subscription sub = AppClient.getApiService().userArchives(map).subscribeOn(Schedulers.io()).
                        observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SubscriberCallBack<JSONObject>() {
                            @Override
                            protected void onSuccess(JSONObject result) {
                            }

                            @Override
                            protected void onError() {
                                super.onError();
                            }
                        });
                mCompositeSubscription.add(sub);
            }

        } else {
            if (!TextUtils.isEmpty(userName)) {
                dologin(userName, userPwd);// 静默登录
            } else {
                startFragment(LoginFragment.newInstance(null));// 登录界面
            }
        }
    }

    private void dologin(String userName, String userPwd) {
        Subscription sub = AppClient.getApiService()
                .userLogin(Aes.aesEncrypt(userName), Aes.aesEncrypt(userPwd))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {


            @Override
            protected void onError() {
                super.onError();
            }

            @Override
            protected void onSuccess(JSONObject result) {
                if (result == null) {
                    Toast.makeText(MainActivity.this, "用户名密码错误,无法自动登录",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                String state = result.getString("state");
                if (state == null) {
                    Toast.makeText(MainActivity.this, "平台通讯错误，请稍后再试",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if ("1".equals(state)) {
                    AppClient.APPUUID = result.getString("appcustomeruuid");
                    try {
                        AppClient.USERACCOUNT = result.getJSONObject("userinfo").getString("loginName");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppClient.UID = result.getString("userID");
                    if (result.getJSONObject("userinfo").getString("imagePath") != null) {
                        AppClient.uimg = "http://www.portal.example/resources" + result.getJSONObject("userinfo").getString("imagePath");
                    } else {
                        AppClient.uimg = null;
                    }
                    AppClient.DomainID = "-";
                    AppClient.RealName = result.getJSONObject("userinfo").getString("userName");
                    AppClient.OORGANID = result.getJSONObject("userinfo").getString("oorganid");
                    SQLiteDB db = new SQLiteDB(MainActivity.this);
                    try {
                        db.updateUserInfo(
                                AppClient.APPUUID,
                                AppClient.UID,
                                AppClient.OORGANID,
                                AppClient.RealName,
                                AppClient.USERACCOUNT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    db.close();
                } else {
                    Toast.makeText(MainActivity.this, "用户名密码错误,请重新输入",
                            Toast.LENGTH_LONG).show();

                }
            }
        });
        mCompositeSubscription.add(sub);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here. LitePal must be initialized before any LitePal database access.
        // loadUser runs before the first fragment transaction is committed, so the pages created
        // afterwards see the AppClient fields already filled.
        super.onCreate(savedInstanceState);
        AhgbjyApplication.setCurrentActivity(this);
        LitePal.initialize(this);
        setContentView(R.layout.activity_main);
        Log.d("FFF", "0start");
        loadUser();
        bottomBar = findViewById(R.id.bottomBar);
        // Each selection builds a new fragment and replaces whatever is in the content container,
        // tagged with the fragment's simple class name. The previous tab's page is dropped, not
        // reused. Because these transactions skip addToBackStack, Back does not step through tabs.
        // Any tab id other than index, exam or course shows PersonalFragment.
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                if (tabId == R.id.tab_index) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    NMainPage nMainPage = new NMainPage();
                    ft.replace(R.id.contentContainer, nMainPage, nMainPage.getClass().getSimpleName())
                            .commit();
                } else if (tabId == R.id.tab_exam) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    OtherExamFragment otherExamFragment = new OtherExamFragment();
                    ft.replace(R.id.contentContainer, otherExamFragment, otherExamFragment.getClass().getSimpleName())
                            .commit();
                } else if (tabId == R.id.tab_course) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    CourseListFragment courseList = new CourseListFragment();
                    ft.replace(R.id.contentContainer, courseList, courseList.getClass().getSimpleName())
                            .commit();
                } else {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    PersonalFragment personalFragment = new PersonalFragment();
                    ft.replace(R.id.contentContainer, personalFragment, personalFragment.getClass().getSimpleName())
                            .commit();
                }
            }
        });
        //初始化服务
        registerTimeTraceService();
        // savedInstanceState is null only on a fresh start. After recreation the fragment manager
        // restores the earlier fragments itself, and adding IndexFragment again would stack a
        // second copy. The tag given here, the simple class name, is what
        // onRequestPermissionsResult searches for.
        if (savedInstanceState == null) {
            IndexFragment indexFragment = new IndexFragment();
            getSupportFragmentManager().beginTransaction().add(getContextViewId(), indexFragment, indexFragment.getClass().getSimpleName()).addToBackStack(indexFragment.getClass().getSimpleName())
                    .commit();
        }
        // Called on every onCreate, recreation included. Starting a service that is already
        // running delivers another start command to it and does not create a second instance.
        startService(new Intent(this, PlayService.class));
    }

    private void loadUser() {
        SharedPreferences sp = getSharedPreferences("LOGIN_INFOS", MODE_PRIVATE);
        // Missing keys become empty strings, except UID, which stays null: the login gates test
        // AppClient.UID == null.
        AppClient.APPUUID = sp.getString("APPUUID", "");
        AppClient.UID = sp.getString("UID", null);
        AppClient.uimg = sp.getString("UIMG", "");
        AppClient.OORGANID = sp.getString("OORGANID", "");
        AppClient.RealName = sp.getString("REALNAME", "");
        AppClient.USERACCOUNT = sp.getString("USERACCOUNT", "");
    }

    /**
     * 初始化服务
     */
    private void registerTimeTraceService() {
        // No scheduler is applied to these subscriptions, so each handler runs on whatever thread
        // RxBus's observable emits on. There is one subscription per event type.
        compositeSubscription.add(RxBus.getInstance().toObservable(StartTraceEvent.class)
                .subscribe(new Action1<StartTraceEvent>() {
                    @Override
                    public void call(StartTraceEvent event) {
                        TraceTimeService.getInstance().startTrace(event);
                    }
                }));
        compositeSubscription.add(RxBus.getInstance().toObservable(UpdateTraceEvent.class)
                .subscribe(new Action1<UpdateTraceEvent>() {
                    @Override
                    public void call(UpdateTraceEvent event) {
                        TraceTimeService.getInstance().onTrace(event);

                    }
                }));
        compositeSubscription.add(RxBus.getInstance().toObservable(StopTraceEvent.class)
                .subscribe(new Action1<StopTraceEvent>() {
                    @Override
                    public void call(StopTraceEvent event) {
                        TraceTimeService.getInstance().stoptrace(event);
                    }
                }));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unsubscribe on a CompositeSubscription is final: anything added to it afterwards is
        // unsubscribed at once. Each activity instance builds its own, so a recreated activity
        // starts with fresh ones.
        compositeSubscription.unsubscribe();
        // Ends any pending network callbacks held by this activity, so they no longer run against
        // a destroyed activity.
        mCompositeSubscription.unsubscribe();
    }

    // Pages ask for permissions through getActivity(); their answers are handed on to them here.
    // IndexFragment asks on the first start, when the login page may already have replaced it and
    // left it on the back stack, so it gets the answers too.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment list is copied into a mutable List<Object> so that IndexFragment can be
        // appended; EasyPermissions takes plain objects as receivers.
        List<Object> receivers = new ArrayList<Object>(getSupportFragmentManager().getFragments());
        Fragment index = getSupportFragmentManager().findFragmentByTag(IndexFragment.class.getSimpleName());
        // The contains check stops IndexFragment from getting the same result twice when it is
        // still in the current fragment list.
        if (index != null && !receivers.contains(index)) {
            receivers.add(index);
        }
        // EasyPermissions passes the result to each receiver that implements its permission
        // callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, receivers.toArray());
    }

    /**
     * Lets pages switch tabs. Selecting a tab fires the listener set in onCreate, which replaces
     * the container content just as a tap on the bar does.
     */
    public void selectItem(int id) {
        bottomBar.selectTabWithId(id);
    }


    @Override
    protected int getContextViewId() {
        // This is the same container that the tab listener names directly, so a tab replace also
        // removes IndexFragment's view from the screen.
        return R.id.contentContainer;
    }

}
