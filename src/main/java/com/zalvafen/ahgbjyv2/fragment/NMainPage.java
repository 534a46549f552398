/*
 * Builds the app's home screen as a fragment. The screen has a top bar with a scan button and a
 * two-entry popup menu, a grid of four shortcut entries, an auto-playing banner, a scrolling
 * notice marquee, and short lists of thematic classes, special columns and newest courses.
 * onCreateView finds the views, sets the click targets, and then starts one load per section. Most
 * requests put a JSON payload into a JWT sent under the single form key "requestvalue", subscribe
 * on the IO scheduler and deliver on the main thread, and every subscription goes into one
 * CompositeSubscription. Results go into fragment-owned lists that the inner adapters read by
 * position. Session values live in static AppClient fields. On each resume the clipboard is
 * checked for a shared-course code.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.squareup.picasso.Picasso;
import com.stx.xmarqueeview.XMarqueeView;
import com.stx.xmarqueeview.XMarqueeViewAdapter;
import com.zalvafen.ahgbjyv2.AhgbjyApplication;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.activity.ScanLoginActivity;
import com.zalvafen.ahgbjyv2.adapter.BaseRecyclerAdapter;
import com.zalvafen.ahgbjyv2.adapter.RecyclerViewHolder;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.fragment.course.WeikeListFragment;
import com.zalvafen.ahgbjyv2.fragment.exam.OtherExamFragment;
import com.zalvafen.ahgbjyv2.fragment.listen.event.PausePlayingEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.RxBus;
import com.zalvafen.ahgbjyv2.fragment.personal.MessageActivity;
import com.zalvafen.ahgbjyv2.model.BannerModel;
import com.zalvafen.ahgbjyv2.model.Course;
import com.zalvafen.ahgbjyv2.model.CourseChapter;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.model.ItemDescription;
import com.zalvafen.ahgbjyv2.model.Notice;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.model.SpecialClass;
import com.zalvafen.ahgbjyv2.model.ThematicClass;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.Aes;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;
import com.zalvafen.ahgbjyv2.utils.DeviceUtils;
import com.zalvafen.ahgbjyv2.utils.GlideImageLoader;
import com.zalvafen.ahgbjyv2.utils.GzipUtils;
import com.zalvafen.ahgbjyv2.utils.MenuItem;
import com.zalvafen.ahgbjyv2.utils.NetWork;
import com.zalvafen.ahgbjyv2.utils.PopupMenu;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;
import com.zalvafen.ahgbjyv2.utils.Utils;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import pub.devrel.easypermissions.EasyPermissions;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Fragment behind the home page. ItemAdapter is static, while the other adapters are inner
 * classes, so they read this fragment's lists and call startFragment directly.
 */
public class NMainPage extends BaseFragment {

    /**
     * Holds the subscription of every request started here: the section loads, the banner type-5
     * lookup, thematic-class clicks, offline uploads and login. They are all kept in one place.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    QMUITopBar mTopBar;
    RecyclerView mRecyclerView;
    /**
     * Adapter for the shortcut grid. Its click listener looks items up through it by position.
     */
    private ItemAdapter mItemAdapter;
    /**
     * Dropdown menu built in initTopBar and shown from the right-hand top-bar button.
     */
    private PopupMenu popupMenu;
    Banner banner;
    //专题班
    LinearLayout ztbdiv;
    RecyclerView ztbRecyclerView;
    //专题学习列表
    ArrayList<ThematicClass> ztblist = new ArrayList<>();
    XMarqueeView xMarqueeView;

    RecyclerView courserecyclerView;

    TextView couresmore;
    TextView newsmore;
    TextView zlmore;
    TextView ztbmore;
    LinearLayout zldiv;

    RecyclerView zlRecyclerView;
    /**
     * Shared by loadzl, which appends at most three entries, and ZlListAdapter, which reads it by
     * position.
     */
    ArrayList<SpecialClass> zlList = new ArrayList<>();

    /**
     * Appended to by loadcourse and read by CourseGridAdapter. Because addAll appends, a second
     * load would add to the earlier entries rather than replace them.
     */
    private List<Course> courselist = new ArrayList<>();
    String[] abs = {"", ""};

    /**
     * Inflates the layout and runs testuid first, so a user with no UID and no saved username is
     * sent to LoginFragment before the sections load. It then wires the "more" links and section
     * headers, loads the stored user when a UID already exists, and looks up the marquee and the
     * three list RecyclerViews. Those lookups must happen before loadNews, loadztb, loadzl and
     * loadcourse, which use them at once or in their callbacks. Last, it configures the top bar,
     * shortcut grid and banner and fires the five section requests.
     */
    @Override
    protected View onCreateView() {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_nmainpage, null);
        mTopBar = rootView.findViewById(R.id.topbar);
        banner = rootView.findViewById(R.id.banner);
        testuid();
        Point screenSize = DeviceUtils.getScreenSize(getContext());
        // The banner is 30% of the screen height in pixels, with the fraction cut off. For
        // example, a screen 1920 pixels tall gives a banner 576 pixels tall.
        banner.getLayoutParams().height = (int) (screenSize.y*0.3);
        mRecyclerView = rootView.findViewById(R.id.recyclerView);
        zldiv = rootView.findViewById(R.id.zldiv);

        newsmore = rootView.findViewById(R.id.newsmore);
        newsmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsFragment ns = new NewsFragment();
                startFragment(ns);
            }
        });
        couresmore = rootView.findViewById(R.id.coursemore);
        couresmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast assumes the host activity is MainActivity. This link switches the host
                // to its course tab instead of pushing a new fragment.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.selectItem(R.id.tab_course);
            }
        });
        zlmore = rootView.findViewById(R.id.zlmore);
        zlmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpecialFragment specialFragment = new SpecialFragment();
                startFragment(specialFragment);
            }
        });
        ztbmore = rootView.findViewById(R.id.ztbmore);
        ztbmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseFragment baseFragment = ThematicClassFragment.newInstance();
                startFragment(baseFragment);
            }
        });
        // Tapping the whole column header or thematic-class header opens the same full list as its
        // "more" link.
        zldiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpecialFragment specialFragment = new SpecialFragment();
                startFragment(specialFragment);
            }
        });
        ztbdiv = rootView.findViewById(R.id.ztbdiv);
        ztbdiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseFragment baseFragment = ThematicClassFragment.newInstance();
                startFragment(baseFragment);
            }
        });
        // The cached user is loaded from SQLite only when a session UID is already set.
        if(AppClient.UID!=null ){
            loadUser();
        }
        // The order of this list matters. Index 0 is search and index 1 is messages, and the
        // popup's click switch in initTopBar matches on these positions.
        List<MenuItem>  menulist = new ArrayList<>();
        menulist.add(new MenuItem(R.mipmap.searchbtnred,"搜索"));
        menulist.add(new MenuItem(R.mipmap.msgred,"消息"));


        xMarqueeView = rootView.findViewById(R.id.upview2);
        courserecyclerView = rootView.findViewById(R.id.courseRecyclerView);
        ztbRecyclerView = rootView.findViewById(R.id.ztbRecyclerView);
        zlRecyclerView = rootView.findViewById(R.id.zlRecyclerView);

        initTopBar(menulist);
        initRecyclerView(margintop);
        initBanner();
        loadBanner();
        loadNews();
        loadztb();
        loadzl();
        loadcourse();
        return rootView;
    }


    /**
     * Loads the thematic-class preview. It attaches a fresh ZtbListAdapter, requests page 1 with
     * up to 10 entries, and merges two arrays from the reply into ztblist with a shared cap of
     * three entries.
     */
    private void loadztb(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext()){
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };
        ztbRecyclerView.setLayoutManager(linearLayoutManager);
        final ZtbListAdapter ztbListAdapter = new ZtbListAdapter();
        ztbRecyclerView.setAdapter(ztbListAdapter);
        // The payload asks for page 1 with 10 entries and carries the organisation id and customer
        // uuid. JWTUtil signs it with the UID as the first argument and a lifetime argument of
        // 10*60*1000 = 600000. The same pattern recurs in the other loads.
        Map<String, String> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("page",1);
        jsonObject.put("count",10);
        jsonObject.put("a_t",1);
        jsonObject.put("oorganid",AppClient.OORGANID);
        jsonObject.put("appcustomeruuid",AppClient.APPUUID);
        String token = JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),10*60*1000,null);
        params.put("requestvalue",token);
        mCompositeSubscription.add(AppClient.getApiService().thematicClasslist(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        // A null reply body leaves the list and adapter untouched.
                        if(jsonObject!=null){
                            // Regular classes from "list" get issq 0. Classes from
                            // "atthematicclass" are then added with issq 1.
                            if(jsonObject.containsKey("list")){
                                JSONArray list = jsonObject.getJSONArray("list");
                                for(int l=0;l<list.size();l++){
                                    JSONObject jsonO = list.getJSONObject(l);
                                    ThematicClass tc = JSONObject.parseObject(jsonO.toJSONString(),ThematicClass.class);
                                    tc.setIssq(0);
                                    // The cap is checked after parsing and before adding, and it
                                    // covers both loops. If "list" holds 2 entries and
                                    // "atthematicclass" holds 5, ztblist ends with two issq-0
                                    // entries and one issq-1 entry. If "list" already filled three
                                    // slots, the second loop stops at its first entry.
                                    if(ztblist.size()>=3){
                                        break;
                                    }
                                    ztblist.add(tc);
                                }

                            }
                            if(jsonObject.containsKey("atthematicclass")){
                                JSONArray list = jsonObject.getJSONArray("atthematicclass");
                                for(int l=0;l<list.size();l++){
                                    JSONObject jsonO = list.getJSONObject(l);
                                    ThematicClass tc = JSONObject.parseObject(jsonO.toJSONString(),ThematicClass.class);
                                    tc.setIssq(1);
                                    if(ztblist.size()>=3){
                                        break;
                                    }
                                    ztblist.add(tc);
                                }

                            }
                            // The adapter is notified once, after both arrays are merged, so the
                            // list redraws a single time.
                            ztbListAdapter.notifyDataSetChanged();

                        }
                    }
                }));
    }

    /**
     * Loads the special-column preview into a fresh ZlListAdapter. It requests 10 columns on page
     * 1 but keeps no more than three.
     */
    private void loadzl(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext()){
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };
        zlRecyclerView.setLayoutManager(linearLayoutManager);
        final ZlListAdapter zlListAdapter = new ZlListAdapter();
        zlRecyclerView.setAdapter(zlListAdapter);
        Map<String, String> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("page",1);
        jsonObject.put("count",10);
        jsonObject.put("appcustomeruuid",AppClient.APPUUID);
        jsonObject.put("oorganid",AppClient.OORGANID);
        
        String token = JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),10*60*1000,null);
        params.put("requestvalue",token);
        mCompositeSubscription.add(AppClient.getApiService().getsepical(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<SpecialClass>>() {
                    @Override
                    protected void onSuccess(List<SpecialClass> t) {
                        // The loop stops once zlList holds three entries. On the first load, a
                        // reply of 10 columns shows 3 of them. An empty reply adds nothing, and
                        // the adapter is still notified.
                        for(SpecialClass sc : t){
                            if(zlList.size()>=3){
                                break;
                            }
                            zlList.add(sc);
                        }
                        zlListAdapter.notifyDataSetChanged();
                    }
                }));
    }

    /**
     * Loads the newest courses into a two-column grid. Six courses are requested, which gives at
     * most three rows if the server returns the requested count.
     */
    private void loadcourse(){
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(),2);
        courserecyclerView.setLayoutManager(gridLayoutManager);
        final CourseGridAdapter courseGridAdapter = new CourseGridAdapter();
        courserecyclerView.setAdapter(courseGridAdapter);
        // A blocking "loading" tip is shown before the request. The success, error and failure
        // callbacks each dismiss it, so it closes whatever the outcome.
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(getContext());
        final QMUITipDialog loading = builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载...")
                .create();
        loading.show();
        Map<String, String> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("page",1);
        jsonObject.put("count",6);
        jsonObject.put("appcustomeruuid",AppClient.APPUUID);
        jsonObject.put("a_t",1);
        jsonObject.put("oorganid",AppClient.OORGANID);
        String token = JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),10*60*1000,null);
        params.put("requestvalue",token);
        mCompositeSubscription.add(AppClient.getApiService().getCourse(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<Course>>() {
                    @Override
                    protected void onSuccess(List<Course> courses) {
                        loading.dismiss();
                        // The courses are appended to courselist, and the grid is notified so it
                        // reads the new size.
                        courselist.addAll(courses);
                        courseGridAdapter.notifyDataSetChanged();
                    }

                    @Override
                    protected void onError() {
                        super.onError();
                        loading.dismiss();
                        Log.d("ERROR","定位严重错误。");
                    }

                    @Override
                    protected void onFailure(ResultResponse response) {
                        loading.dismiss();
                    }
                }));
    }

    /**
     * Loads notices of type 1 (page 1, up to 10) for the scrolling marquee. Each call starts from
     * a new local list and hands it to a newly built MarqueeViewAdapter on success.
     */
    private void loadNews(){
        final List data = new ArrayList();
        Map<String, String> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type",1);
        jsonObject.put("page",1);
        jsonObject.put("count",10);
        jsonObject.put("a_t",1);
        jsonObject.put("oorganid",AppClient.OORGANID);
        jsonObject.put("appcustomeruuid",AppClient.APPUUID);
        String token = JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),10*60*1000,null);
        params.put("requestvalue",token);
        mCompositeSubscription.add(AppClient.getApiService().getNotice(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<Notice>>() {
                    @Override
                    protected void onSuccess(List<Notice> notices) {
                        data.addAll(notices);
                        xMarqueeView.setAdapter(new MarqueeViewAdapter(data,getActivity()));
                    }
                }));
    }

    /**
     * Checks the session. With a UID set and a network available, it sends a userArchives request
     * whose callbacks add nothing beyond the base error handling. With no UID, it opens
     * LoginFragment only when SharedPreferences hold no saved username. This method is called
     * again before most navigation on this page.
     */
    private void testuid(){
        SharedPreferences sp = getContext().getSharedPreferences("SETTING_Infos", getContext().MODE_PRIVATE);
        String username = sp.getString("userNameText", "");
        sp.getString("passwordText", "");
        if (AppClient.UID!=null){
            //测试是否有效
            if(NetWork.checkNetWorkType(getContext())==0){
                return;
            }
            Map<String, String> params = new HashMap<>();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appcustomeruuid",AppClient.APPUUID);
            String token = JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),10*60*1000,null);
            params.put("requestvalue",token);
            mCompositeSubscription.add(AppClient.getApiService().userArchives(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SubscriberCallBack<JSONObject>() {

                        @Override
                        protected void onError() {
                            super.onError();
                        }

                        @Override
                        protected void onSuccess(JSONObject jsonObject) {
                        }
                    }));
        }else{
            // The empty default of the getString call above means "no saved username". A saved
            // username with no UID leads to no action here.
            if(TextUtils.isEmpty(username)){
                BaseFragment loginFragment = LoginFragment.newInstance(null);
                startFragment(loginFragment);
            }
        }
    }

    /**
     * Logs in with both credentials AES-encrypted before they are sent. When the reply's state is
     * "1", it copies the session fields into AppClient and saves them to SQLite.
     */
    private void dologin(String username,String password){
        mCompositeSubscription.add(AppClient.getApiService().userLogin(Aes.aesEncrypt(username),Aes.aesEncrypt(password))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {

                    @Override
                    protected void onError() {
                        super.onError();
                    }

                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        if(jsonObject!=null) {
                            // A missing state gives a communication-error toast. Any state other
                            // than "1" gives a wrong-credentials toast. Only "1" sets up the
                            // session.
                            String state = jsonObject.getString("state");
                            if(state==null) {
                                Toast.makeText(getContext(), "平台通讯错误，请稍后再试", Toast.LENGTH_LONG).show();
                            }else if(!"1".equals(state)){
                                Toast.makeText(getContext(), "用户名密码错误,请重新输入", Toast.LENGTH_LONG).show();
                            }else{
                                AppClient.APPUUID = jsonObject.getString("appcustomeruuid");
                                // The login name is read inside its own try, so if it is missing
                                // the exception is printed and USERACCOUNT keeps its old value.
                                try {
                                    JSONObject finduserinfo = jsonObject.getJSONObject("userinfo");
                                    String username = finduserinfo.getString("loginName");
                                    AppClient.USERACCOUNT = username;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                AppClient.UID = jsonObject.getString("userID");
                                // If the user has an image path, the avatar URL is the resources
                                // host followed by that path. Otherwise uimg is cleared to null.
                                if(jsonObject.getJSONObject("userinfo").getString("imagePath")!=null){
                                    AppClient.uimg= "http://www.learning-portal.example/resources"+jsonObject.getJSONObject("userinfo").getString("imagePath");
                                }else{
                                    AppClient.uimg= null;
                                }
                                AppClient.DomainID= "-";


                                AppClient.RealName = jsonObject.getJSONObject("userinfo").getString("userName");
                                AppClient.OORGANID = jsonObject.getJSONObject("userinfo").getString("oorganid");
                                //保存信息至数据库
                                SQLiteDB sqLiteDB = new SQLiteDB(getContext());
                                try {
                                    sqLiteDB.updateUserInfo(AppClient.APPUUID, AppClient.UID, AppClient.OORGANID,AppClient.RealName, AppClient.USERACCOUNT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                sqLiteDB.close();
                            }
                        }else{
                            Toast.makeText(getContext(), "用户名密码错误,无法自动登录", Toast.LENGTH_LONG).show();
                        }
                    }
                }));
    }

    /**
     * Reports offline study records stored in SQLite. For each pending row it sends one
     * outLineClassTime request, and it keeps a modal tip open until every request has reported
     * back. It returns early when nothing is pending or the network type is 0.
     */
    private void uploadstudy(){
        SQLiteDB dbhelper = new SQLiteDB(getContext());
        List<Map<String, String>> uploadlist = dbhelper.getUploadList();
        dbhelper.close();
        if(uploadlist.size()>0){

            if(NetWork.checkNetWorkType(getContext())==0){
                return;
            }
            QMUITipDialog.Builder builder = new QMUITipDialog.Builder(getContext());
            final QMUITipDialog loading = builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord("检测到离线学习记录\r\n 正在上报，请稍等")
                    .create();
            loading.show();
            // Counts requests still in flight. It is raised once per record before that record's
            // request is sent and lowered once in each callback. The tip is dismissed when the
            // count reaches zero.
            final AtomicInteger i = new AtomicInteger(0);
            for(Map<String, String> map:uploadlist){
                Map<String, String> params = new HashMap<>();
                JSONObject jsonObject = new JSONObject();
                i.addAndGet(1);
                final String id = map.get("id");
                final String cid = map.get("cid");
                jsonObject.put("bCourseID",map.get("cid"));
                jsonObject.put("courseID",map.get("ccid"));
                Integer times= 0;
                try {
                    // The stored cost is divided by 1000 before it is sent as runtime. For
                    // example, "90500" becomes 90. A zero or negative value is sent unchanged. A
                    // missing or non-numeric cost throws, the exception is caught, and 0 is sent.
                    times = Integer.valueOf(map.get("cost"));
                    if(times.intValue()>0){
                        times = times/1000;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                jsonObject.put("runtime",times);
                jsonObject.put("appcustomeruuid",AppClient.APPUUID);
                String token = JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),10*60*1000,null);
                params.put("requestvalue",token);
                mCompositeSubscription.add(AppClient.getApiService().outLineClassTime(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SubscriberCallBack<JSONObject>() {

                            @Override
                            protected void onError() {
                                super.onError();
                                if(i.decrementAndGet()==0){
                                    loading.dismiss();
                                }
                                loading.dismiss();
                            }

                            @Override
                            protected void onFailure(ResultResponse response) {
                                if(i.decrementAndGet()==0){
                                    loading.dismiss();
                                }
                            }

                            @Override
                            protected void onSuccess(JSONObject jsonObject) {
                                // Only a reply with Status 1 marks the row uploaded through
                                // uploadOK(id) and merges fresh chapter progress into the local
                                // course file. Any other status leaves the row pending. Either way
                                // the in-flight count is lowered.
                                if(jsonObject.containsKey("Status")){
                                    int ok = jsonObject.getInteger("Status");
                                    if(ok==1){
                                        SQLiteDB dbhelper = new SQLiteDB(getContext());
                                        dbhelper.uploadOK(id);
                                        dbhelper.close();
                                        updatelocalFile(cid);
                                    }
                                }
                                if(i.decrementAndGet()==0){
                                    loading.dismiss();
                                }
                            }
                        }));
            }
        }
    }

    /**
     * Refreshes the cached course.dat under <default save root>/ahgb/<cid>/ with the server's
     * chapter progress. It returns at once when that file does not exist.
     */
    private void updatelocalFile(final String cid){
        final String coursesavepath = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "ahgb" + File.separator + cid + File.separator;
        File coursedat = new File(coursesavepath + "course.dat");
        if (!coursedat.exists()) {
            return;
        }
        // The local detail is parsed before the request is sent and captured for the callback,
        // which changes it and writes it back.
        final CourseDetail courseDetail = JSONObject.parseObject(Utils.readFile(coursesavepath + "course.dat"), CourseDetail.class);
        Map<String, String> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appcustomeruuid", AppClient.APPUUID);
        jsonObject.put("cid", cid);
        String token = JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 10 * 60 * 1000, null);
        params.put("requestvalue", token);
        mCompositeSubscription.add(AppClient.getApiService().getCourseDetail(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<CourseDetail>() {
                    @Override
                    protected void onSuccess(CourseDetail courseDetailnew) {
                        //与取回的信息进行对比。向结构中添加数据
                        List<CourseChapter> localChapters = courseDetail.getChaper();
                        LinkedList<CourseChapter> mergedChapters = new LinkedList<>();
                        List<CourseChapter> serverChapters = courseDetailnew.getChaper();
                        // The nested loop keeps only local chapters whose id matches a server
                        // chapter, copying learntime, percent and studylen from the server. The
                        // order follows the local list. For example, local [A,B,C] with server
                        // [C,A] gives [A,C], and B is dropped. If a server id appears twice, the
                        // local chapter is added twice.
                        for(CourseChapter cc:localChapters){
                            for(CourseChapter ci:serverChapters){
                                if(cc.getId().equals(ci.getId())){
                                    cc.setLearntime(ci.getLearntime());
                                    cc.setPercent(ci.getPercent());
                                    cc.setStudylen(ci.getStudylen());
                                    mergedChapters.add(cc);
                                }
                            }
                        }
                        courseDetail.setChaper(mergedChapters);
                        try {
                            // course.dat is overwritten with the merged detail as UTF-8 JSON. IO
                            // errors are printed and swallowed.
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(new File(coursesavepath + "course.dat")), "UTF-8");
                            outputStreamWriter.write(JSONObject.toJSONString(courseDetail));
                            outputStreamWriter.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * Forwards the permission result to EasyPermissions so that its callbacks on this fragment are
     * told about it. The scan button asks for the camera permission with request code 1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The clipboard is checked on every resume, so a share code copied in another app is found
        // when the user comes back.
        getClipboardData();
    }


    /**
     * A static guard shared by all instances. It is raised to 1 when a check starts and reset to 0
     * on each way out of that branch. A run that finds it nonzero does nothing.
     */
    static int sharedialog = 0;
    /**
     *  截取剪切板。获取分享信息。
     */
    private void getClipboardData(){
        // The clipboard read is posted to the decor view's queue, so it runs on the UI thread
        // after onResume returns rather than inside it.
        getActivity().getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (sharedialog == 0) {
                    sharedialog++;
                    Log.d("剪切板", "访问次数:" + sharedialog);
                    // 处理文字
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(getContext().CLIPBOARD_SERVICE);
                    // The check goes on only for a primary clip that holds at least one item. Only
                    // the first item's text is examined.
                    if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
                        CharSequence addedText = clipboard.getPrimaryClip().getItemAt(0).getText();
                        String addedTextString = String.valueOf(addedText);
                        //验证是否有效
                        if (!TextUtils.isEmpty(addedTextString)) {
                            // A share text must start with the fixed share prefix and contain "]"
                            // past index 1. The code is everything after the first "]", and the
                            // title is everything up to and including it, with the prefix removed.
                            // For example, "<prefix>[Title]XYZ" gives the code "XYZ" and the title
                            // "[Title]".
                            final int skPostion = addedTextString.indexOf("]");//标识符
                            if (addedTextString.startsWith("复制口令打开安徽干部教育在线app可查看") && skPostion > 1) {
                                //获取关键字之后的信息
                                final String shareCode = addedTextString.substring(skPostion + 1, addedTextString.length());
                                final String shareTitle = addedTextString.substring(0, skPostion + 1).replace("复制口令打开安徽干部教育在线app可查看","");
                                // If AppClient.SHAREINFO already contains this code, no dialog is
                                // shown and the guard is reset before returning.
                                if(AppClient.SHAREINFO!=null&&AppClient.SHAREINFO.indexOf(shareCode)!=-1){
                                    sharedialog = 0;
                                    return;
                                }
                                final ClipboardManager finalClipboard = clipboard;
                                new QMUIDialog.MessageDialogBuilder(getContext())
                                        .setTitle("课程分享")
                                        .setMessage("是否进入\r\n"+shareTitle+"课程学习?")
                                        .addAction("去学习", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                dialog.dismiss();
                                                // The share code is first passed through
                                                // GzipUtils.uncompress, and that result is
                                                // Base64-decoded into the course id. The id opens
                                                // LearnCourseFragment as a regular course (ztb 0).
                                                String uncompress = GzipUtils.uncompress(shareCode);
                                                String shareCIDstr = new String(Base64.decode(uncompress,Base64.DEFAULT));

                                                Bundle bundle = new Bundle();
                                                bundle.putString("cid",shareCIDstr);
                                                bundle.putInt("ztb",0);
                                                BaseFragment courseDetailFragment = LearnCourseFragment.newInstance(bundle);

                                                //修改数据信息
                                                //先去获取一下原来的信息
                                                ClipData clipData = finalClipboard.getPrimaryClip();
                                                finalClipboard.setPrimaryClip(clipData);
                                                // The clipboard is replaced with an empty plain-text
                                                // clip, so the next resume finds no prefix and does
                                                // not offer the same course again.
                                                ClipData shareData = ClipData.newPlainText("", "");
                                                finalClipboard.setPrimaryClip(shareData);
                                                startFragment(courseDetailFragment);
                                            }
                                        })
                                        .addAction("取消", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show()
                                        .setCancelable(false);
                            }
                        }
                    }
                    // The guard is reset right after the dialog is shown, not when it closes. It
                    // therefore guards only the run itself.
                    sharedialog = 0;
                }
            }
        });
    }

    /**
     * Extra pixel height added to each shortcut cell in ItemAdapter.bindData. Nothing in this
     * class assigns it, so it stays 0 and cell heights are unchanged.
     */
    static int margintop = 0;
    /**
     * Returns extra space in pixels for screens taller than 640dp: one third of the overflow,
     * converted back to pixels. For example, a 760dp screen gives (760-640)/3 = 40dp, then dp2px.
     * At 640dp or less the result is 0.
     */
    private int getMargin(int screenheight) {
        int dppadding = QMUIDisplayHelper.px2dp(getContext(), screenheight);
        if (dppadding > 640) {
            int m = (dppadding - 640) / 3;
            int p = QMUIDisplayHelper.dp2px(getContext(), m);
            return p;
        }
        return 0;
    }

    /**
     * Opens the local database, loads the stored user through loadUserFromDB, and closes the
     * handle right away.
     */
    private void loadUser(){
        SQLiteDB sqLiteDB =new SQLiteDB(getContext());
        sqLiteDB.loadUserFromDB();
        sqLiteDB.close();
    }
    /**
     * The tip shown by loadBanner. The banner callbacks dismiss whatever dialog this field holds
     * when they run.
     */
    QMUITipDialog loading = null;
    private void loadBanner(){

        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(getContext());
        loading = builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("页面加载中,请稍后...")
                .create();
        // Shown before the banner request; dismissed on success, failure or error.
        loading.show();
        // Unlike the other loads, the banner list request carries no JWT payload.
        mCompositeSubscription.add(AppClient.getApiService().bannerlist()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<BannerModel>>() {

                    @Override
                    protected void onSuccess(List<BannerModel> bannerModels) {
                        bannerData(bannerModels);
                        loading.dismiss();
                    }
                    @Override
                    protected void onFailure(ResultResponse t) {
                        loading.dismiss();
                    }
                    @Override
                    protected void onError() {
                        super.onError();
                        if(loading!=null){
                            loading.dismiss();
                        }

                    }
                }));

    }
    List<BannerModel> bm = null;
    /**
     * Keeps the models in bm so that OnBannerClick can map a page position back to its model.
     * Image URLs are the resources host, "/" and the image path, built in the same order as bm, so
     * indexes match.
     */
    private void bannerData(List<BannerModel> bannerModels){
        List<String> imglist = new ArrayList<>();
        bm = bannerModels;
        List<String> titlelist = new ArrayList<>();
        for(BannerModel bannerModel:bannerModels){
            imglist.add("http://www.learning-portal.example/resources/"+ bannerModel.getImagePath());
            titlelist.add(bannerModel.getName());
        }
        banner.setImages(imglist);
        banner.start();
    }

    /**
     * Sets up banner appearance and click routing. Each click is first blocked when offline and
     * then passes through testuid. The model's type chooses the destination, and types with no
     * case do nothing.
     */
    private void initBanner(){
        //设置图片加载器  ---必须
        banner.setImageLoader(new GlideImageLoader());
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // With no network, a toast points to offline study and no page opens.
                if(!NetWork.checkNetWork(getContext())){
                    ToastUtils.showToast("没有网络连接,请连接网络或使用离线学习功能");
                    return;
                }
                testuid();
                BannerModel bannerModel= null;
                // The clicked page index is used on the list stored by bannerData. Pages and
                // models share one order.
                bannerModel = bm.get(position);

                // Type 0 opens a course by id as a regular course. Types 1, 2 and 3 all open the
                // same notice-detail page, built from HOST and the model's value as the id.
                switch (bannerModel.getType()){
                    case 0://课程
                        Bundle bundle = new Bundle();
                        bundle.putString("cid",bannerModel.getValue());
                        bundle.putInt("ztb",0);
                        BaseFragment courseDetailFragment = LearnCourseFragment.newInstance(bundle);
                        startFragment(courseDetailFragment);
                        break;
                    case 1://消息
                        WebViewFragment w1 = WebViewFragment.newInstance(AppClient.HOST +"/api/noticedetail.do?id="+bannerModel.getValue(), true);
                        startFragment(w1);
                        break;
                    case 2://公告
                        WebViewFragment w2 = WebViewFragment.newInstance(AppClient.HOST +"/api/noticedetail.do?id="+bannerModel.getValue(), true);
                        startFragment(w2);
                        break;
                    case 3:
                        WebViewFragment w3 = WebViewFragment.newInstance(AppClient.HOST +"/api/noticedetail.do?id="+bannerModel.getValue(), true);
                        startFragment(w3);
                        break;
                    case 4:
                        // Types 4 and 9 need a session. Without a UID they open LoginFragment and
                        // stop. Type 4 then opens the value itself as a web URL.
                        if (AppClient.UID==null){
                            BaseFragment loginFragment = LoginFragment.newInstance(null);
                            startFragment(loginFragment);
                            return;
                        }
                        WebViewFragment w4 = WebViewFragment.newInstance(bannerModel.getValue(), true);
                        startFragment(w4);
                        break;
                    case 5://专栏
                        // Type 5 asks specialclassindex for the column's appurl. A URL starting
                        // with "http" is opened as is. Anything else is appended to HOST, so
                        // "/col" becomes HOST + "/col".
                        Map<String, String> params = new HashMap<>();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("appcustomeruuid", AppClient.APPUUID);
                        jsonObject.put("id", bannerModel.getValue());
                        jsonObject.put("a_t",1);
                        String token = JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 10 * 60 * 1000, null);
                        params.put("requestvalue", token);

                        mCompositeSubscription.add(AppClient.getApiService().specialclassindex(params)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new SubscriberCallBack<JSONObject>() {
                                    @Override
                                    protected void onSuccess(JSONObject jsonObject) {
                                        String url = jsonObject.getString("appurl");
                                        if(url!=null&&url.startsWith("http")){
                                            WebViewFragment d1 = WebViewFragment.newInstance(jsonObject.getString("appurl"), true);
                                            startFragment(d1);
                                        }else{
                                            WebViewFragment d1 = WebViewFragment.newInstance(AppClient.HOST+jsonObject.getString("appurl"), true);
                                            startFragment(d1);
                                        }

                                    }
                                }));
                        break;
                    case 6://专题班
                        // Type 6 opens a thematic class detail with the value as id and ztb set to
                        // 1.
                        Bundle zbundle = new Bundle();
                        zbundle.putString("id", bannerModel.getValue());
                        zbundle.putInt("ztb", 1);
                        BaseFragment zcourseDetailFragment = ThematicClassDetailFragment.newInstance(zbundle);
                        startFragment(zcourseDetailFragment);
                        break;
                    case 7:
                        // Types 7 and 8 open OtherExamFragment with 0 and 1 respectively.
                        OtherExamFragment otherExamFragment= OtherExamFragment.newInstance(0);
                        startFragment(otherExamFragment);
                        break;
                    case 8:
                        OtherExamFragment otherExamFragment2= OtherExamFragment.newInstance(1);
                        startFragment(otherExamFragment2);
                        break;
                    case 9: {
                        if (AppClient.UID==null){
                            BaseFragment loginFragment = LoginFragment.newInstance(null);
                            startFragment(loginFragment);
                            return;
                        }
                        // Type 9 opens the value in ControlBarWorkViewFragment. The value is used
                        // as is when it starts with "http" and is prefixed with HOST otherwise.
                        String appurl= bannerModel.getValue();
                        if(appurl!=null&&appurl.startsWith("http")){
                            ControlBarWorkViewFragment cfw= ControlBarWorkViewFragment.newInstance(appurl);
                            startFragment(cfw);
                        }else{
                            ControlBarWorkViewFragment cfw1= ControlBarWorkViewFragment.newInstance(AppClient.HOST+appurl);
                            startFragment(cfw1);
                        }


                        break;
                    }
                }

            }
        });
        banner.setBannerStyle(1);
        banner.setImageLoader(new GlideImageLoader());
        banner.setBannerAnimation(Transformer.DepthPage);
        banner.isAutoPlay(true);
        // Auto-play turns the page every 3000 milliseconds.
        banner.setDelayTime(3000);
        banner.setIndicatorGravity(6);
    }

    /**
     * Builds the popup menu from the given items and adds the menu and scan buttons to the top
     * bar. Search and messages are opened through the popup. The scan button checks the camera
     * permission and the login before it opens ScanLoginActivity.
     */
    private void initTopBar(List<MenuItem> menulist) {
        popupMenu = new PopupMenu(getActivity());
        popupMenu.needAnimationStyle(true)
                .setAnimationStyle(R.style.TRM_ANIM_STYLE)
                .setHeight(300)
                .addMenuList(menulist)
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position) {
                        switch (position){
                            case 0: {//搜索
                                // Without a UID, LoginFragment receives an ItemDescription naming
                                // the target page, so the login screen knows what was asked for.
                                if (AppClient.UID==null){
                                    ItemDescription item = new ItemDescription(SearchFragment.class, "搜索", "搜索接口" , R.mipmap.course, true);
                                    BaseFragment loginFragment = LoginFragment.newInstance(item);
                                    startFragment(loginFragment);
                                    return;
                                }
                                testuid();
                                Bundle bundle=new Bundle();
                                bundle.putBoolean("FROMCOURSE",false);
                                BaseFragment searchFragment= SearchFragment.newInstance(bundle);
                                startFragment(searchFragment);
                                break;
                            }
                            case 1://消息
                                if (AppClient.UID==null){
                                    ItemDescription item = new ItemDescription(IndexFragment.class, "消息", "消息接口" , R.mipmap.course, true);
                                    BaseFragment loginFragment = LoginFragment.newInstance(item);
                                    startFragment(loginFragment);
                                    return;
                                }
                                testuid();
                                startActivity(new Intent(getContext(), MessageActivity.class));
                                break;
                        }
                    }
                });
        mTopBar.addRightImageButton(R.mipmap.menu_icon, R.mipmap.menu_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.showAsDropDown(getBaseFragmentActivity().findViewById(R.mipmap.menu_icon), Utils.dip2px(getBaseFragmentActivity(), -10), 0);
            }
        });
        mTopBar.addLeftImageButton(R.mipmap.scancode, R.mipmap.scancode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission, the permission is requested with code 1 and nothing
                // else happens. The user taps the button again once it is granted.
                if (!EasyPermissions.hasPermissions(getContext(), Manifest.permission.CAMERA)) {
                    EasyPermissions.requestPermissions(getActivity(), "拍照", 1, Manifest.permission.CAMERA);
                } else {
                    if (AppClient.UID==null){
                        ItemDescription item = new ItemDescription(PersonalFragment.class, "搜索", "搜索接口" , R.mipmap.course, true);
                        BaseFragment loginFragment = LoginFragment.newInstance(item);
                        startFragment(loginFragment);
                        return;
                    }
                    testuid();
                    // The scanner is started from the activity if attached, else the fragment's
                    // context, else the application context.
                    Intent intent = new Intent(getContext(), ScanLoginActivity.class);
                    if (getActivity() != null) {
                        getActivity().startActivity(intent);
                    } else if (getContext() != null) {
                        getContext().startActivity(intent);
                    } else if (AhgbjyApplication.getContext() != null) {
                        AhgbjyApplication.getContext().startActivity(intent);
                    }
                }
            }


        });
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * Fills the four-column shortcut grid from getItemData. Each click checks the network and
     * login first, then opens either a web page or an instance of the item's fragment class.
     */
    private void initRecyclerView(int marginTop) {
        mItemAdapter = new ItemAdapter(getContext(), getItemData());
        mItemAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                final ItemDescription item = mItemAdapter.getItem(position);
                // Offline, every item except one named "个人中心" is blocked with a toast.
                if (!NetWork.checkNetWork(getContext()) && !item.getName().equals("个人中心")) {
                    ToastUtils.showToast("没有联网,请使用离线课程功能");
                } else {
                    try {
                        // An item that needs login, with no UID, leads to LoginFragment carrying
                        // the item. When offline it shows a toast instead.
                        if (item.isLoginrequire() && AppClient.UID == null) {
                            if (!NetWork.checkNetWork(getContext())) {
                                ToastUtils.showToast("请在联网登录状态下使用.");
                                return;
                            }
                            BaseFragment loginFragment = LoginFragment.newInstance(item);
                            startFragment(loginFragment);
                            return;
                        }
                        BaseFragment kitFragment;
                        // Items whose description is an http or https URL open in a WebView. Any
                        // other item instantiates its fragment class.
                        if (item.getmKitDetailDescription().startsWith("http://") || item.getmKitDetailDescription().startsWith("https://")) {
                            String url = item.getmKitDetailDescription();
                            // The "getuid()" placeholder is swapped for the upper-cased UID when
                            // it appears after index 0. For example, HOST +
                            // "/api/techingplan.do?userid=getuid()" becomes "...userid=" followed
                            // by the UID in capitals.
                            if (url.indexOf("getuid()") > 0) {
                                url = url.replace("getuid()", AppClient.UID.toUpperCase());
                            }
                            kitFragment = WebViewFragment.newInstance(url, true);
                        } else {
                            // Reflective creation needs an accessible no-argument constructor. Any
                            // exception in this block is printed, and the click then opens
                            // nothing.
                            kitFragment = (BaseFragment) item.getFragmentClass().newInstance();
                        }
                        startFragment(kitFragment);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mRecyclerView.setAdapter(mItemAdapter);
        mRecyclerView.setHasFixedSize(true);
        // Four columns, so the four items from getItemData fill one row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
    }

    private List<ItemDescription> itemdatas = null;

    /**
     * Built on the first call and cached in itemdatas, so later calls return the same list
     * instance. Every entry requires login.
     */
    private List<ItemDescription> getItemData() {
        if (itemdatas == null) {
            itemdatas = new ArrayList<>();
            ItemDescription item0 = new ItemDescription(WebViewFragment.class, "教学计划", AppClient.HOST +"/api/techingplan.do?userid=getuid()", R.mipmap.nav_topjx, true);
            itemdatas.add(item0);
            ItemDescription item = new ItemDescription(CourseListFragment.class, "在线课程", "在线学习" , R.mipmap.nav_topkj, true);

            itemdatas.add(item);
            ItemDescription item2 = new ItemDescription(ForumFragment.class, "在线社区", "在线学习" , R.mipmap.nav_topsq, true);
            itemdatas.add(item2);
            ItemDescription item3 = new ItemDescription(LibraryListFragment.class, "电子图书馆", "电子图书馆" , R.mipmap.nav_toptsg, true);
            itemdatas.add(item3);
        }
        return itemdatas;
    }

    /**
     * Returns true so the back press is consumed. Only the confirm action leaves: it posts
     * PausePlayingEvent to stop playback, then moves the task to the background instead of
     * finishing it.
     */
    @Override
    protected boolean handlerBackPress() {
        new QMUIDialog.MessageDialogBuilder(getContext())
                .setTitle("是否退出")
                .setMessage("请确认是否退出?")
                .addAction("取消", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                })
                .addAction("退出", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        RxBus.getInstance().post(new PausePlayingEvent());
                        dialog.dismiss();
                        getActivity().moveTaskToBack(true);
                    }
                })
                .create().show();
        return true;
    }

    /**
     * Binds shortcut items to home_item_layout. It is static, so it cannot reach the fragment and
     * uses only its items and the static margintop.
     */
    static class ItemAdapter extends BaseRecyclerAdapter<ItemDescription> {

        public ItemAdapter(Context context, List<ItemDescription> dataList) {
            super(context, dataList);
        }

        @Override
        public void bindData(RecyclerViewHolder holder, int position, ItemDescription item) {
            holder.getTextView(R.id.item_name).setText(item.getName());
            if (item.getIconRes() != 0) {
                holder.getImageView(R.id.item_icon).setImageResource(item.getIconRes());
            }
            ViewGroup.LayoutParams layoutParams;
            layoutParams = holder.getView(R.id.item).getLayoutParams();
            // Adds margintop to the cell's current height. With margintop at 0 the height stays as
            // laid out.
            layoutParams.height = layoutParams.height + margintop;
            holder.getView(R.id.item).getLayoutParams().height = layoutParams.height;
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.home_item_layout;
        }
    }

    //加载最新课程
    public class CourseGridAdapter extends RecyclerView.Adapter<CourseGridAdapter.SubCourseViewItem> {

        /**
         * The click reads cid and microcourse from the holder when the tap happens. These fields
         * are refreshed on every bind, so a tap always uses the course now bound to that cell.
         */
        @Override
        public SubCourseViewItem onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.idx_course_grid, parent, false);
            final SubCourseViewItem viewHolder = new SubCourseViewItem(v);
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A microcourse value of 1 opens the micro-lesson list for the course. Any
                    // other value opens LearnCourseFragment as a regular course.
                    if(viewHolder.microcourse.intValue()==1){
                        Bundle bundle=new Bundle();
                        bundle.putString("cid",viewHolder.cid);
                        WeikeListFragment weikeListFragment= WeikeListFragment.newInstance(bundle);
                        startFragment(weikeListFragment);
                    }else{
                        Bundle bundle = new Bundle();
                        bundle.putString("cid", viewHolder.cid);
                        bundle.putInt("ztb", 0);
                        BaseFragment courseDetailFragment = LearnCourseFragment.newInstance(bundle);
                        startFragment(courseDetailFragment);
                    }

                }
            });
            return viewHolder;
        }

        /**
         * Stores the id and microcourse flag on the holder for the click listener. It loads the
         * cover from the resources host plus the course's image path and shows the formatted
         * length and the credit hours.
         */
        @Override
        public void onBindViewHolder(SubCourseViewItem holder, int position) {
            Course item = courselist.get(position);
            holder.cid = item.getId();
            Picasso.get().load("http://www.learning-portal.example/resources/" + item.getImgurl()).into(holder.courseimg);
            holder.kcsc.setText(DateTimeUtils.formattime(item.getCourselen()));
            holder.xf.setText(item.getTotalscore() + "学时");
            holder.microcourse = courselist.get(position).getMicrocourse() ;
        }

        @Override
        public int getItemCount() {
            return courselist.size();
        }

        /**
         * Item ids and view types both equal the position. Each position therefore has its own
         * view type, and holders are not reused across positions.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Holds the cell's views along with the course id and microcourse flag copied in during
         * bind.
         */
        public class SubCourseViewItem extends RecyclerView.ViewHolder {
            View selfview;
            ImageView courseimg;
            TextView kcsc;
            TextView xf;
            String cid;
            Integer microcourse;

            public SubCourseViewItem(View itemView) {
                super(itemView);
                selfview = itemView;
                courseimg = (ImageView) itemView.findViewById(R.id.courseImage);
                kcsc = (TextView) itemView.findViewById(R.id.kcsc);
                xf = (TextView) itemView.findViewById(R.id.xf);
            }
        }
    }

    //专栏
    public class ZlListAdapter extends RecyclerView.Adapter<ZlListAdapter.ZlListItemViewHolder> {

        /**
         * Tapping a column opens its appurl, which bind copied onto the holder, in a WebView.
         */
        @Override
        public ZlListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.idx_zllist_view, parent, false);
            final ZlListItemViewHolder viewHolder = new ZlListItemViewHolder(v);
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebViewFragment webViewFragment = WebViewFragment.newInstance(viewHolder.url,true);
                    startFragment(webViewFragment);
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ZlListItemViewHolder holder, int position) {
            SpecialClass item = zlList.get(position);
            holder.url = item.getAppurl();
            holder.id = item.getId();

            // The cover image path is built from the column id plus ".jpg" under a fixed
            // indexclassimg folder, not from a field of the model.
            Picasso.get().load("http://www.learning-portal.example/resources/fileinfos/indexclassimg/" + item.getId() + ".jpg").into(holder.img);
        }

        @Override
        public int getItemCount() {
            return zlList.size();
        }

        public class ZlListItemViewHolder extends RecyclerView.ViewHolder {
            View selfview;
            ImageView img;
            String id;
            String url;

            public ZlListItemViewHolder(View itemView) {
                super(itemView);
                img = (ImageView) itemView.findViewById(R.id.zlimg);
                selfview = itemView;
            }
        }
    }

    //专题学习
    public class ZtbListAdapter extends RecyclerView.Adapter<ZtbListAdapter.ZtbListItemViewHolder> {

        /**
         * Opens a thematic class. When type is 1 and study is 3, a "not a member of this class"
         * toast is shown. Otherwise the class detail is fetched and one of two pages is chosen
         * from its app template. For type 1 this happens when study is not 3; for any other type
         * it happens with no study check.
         */
        @Override
        public ZtbListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.idx_ztblist_view, parent, false);
            final ZtbListItemViewHolder viewHolder = new ZtbListItemViewHolder(v);
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Bundle bundle = new Bundle();
                    if(viewHolder.type==1){
                        if(viewHolder.study!=3){
                            Map<String, String> params = new HashMap<>();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("appcustomeruuid", AppClient.APPUUID);
                            jsonObject.put("tid", viewHolder.id);
                            jsonObject.put("a_t",1);
                            String token = JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 10 * 60 * 1000, null);
                            params.put("requestvalue", token);
                            mCompositeSubscription.add(AppClient.getApiService().appthematicClassdetail(params)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new SubscriberCallBack<JSONObject>() {
                                        @Override
                                        protected void onSuccess(JSONObject jsonObject) {
                                            // The class sits at thematicclasslist.thematicClass in
                                            // the reply and is mapped to ThematicClass.
                                            JSONObject jsonObject1 = jsonObject.getJSONObject("thematicclasslist");
                                            JSONObject thematicClasso = jsonObject1.getJSONObject("thematicClass");

                                            ThematicClass thematicClass = thematicClasso.toJavaObject(ThematicClass.class);
                                            String apptemplate= "";
                                            if(!TextUtils.isEmpty(thematicClass.getApptemplateurl())){
                                                apptemplate= thematicClass.getApptemplateurl();
                                            }
                                            // A non-empty template other than "index" (any letter
                                            // case) opens as a web page with "?t=" and the current
                                            // milliseconds appended, so each open asks for a
                                            // distinct URL. An empty template or "index" opens the
                                            // native detail page.
                                            if (!TextUtils.isEmpty(apptemplate)&&!"index".equalsIgnoreCase(apptemplate)) {
                                                WebViewFragment wf = WebViewFragment.newInstance(apptemplate+"?t="+System.currentTimeMillis(), true);
                                                startFragment(wf);
                                            } else {
                                                // The native page gets the class id, the study value
                                                // as showjoin, and the timeout flag computed during
                                                // bind.
                                                bundle.putString("id", viewHolder.id);
                                                bundle.putInt("showjoin", viewHolder.study);
                                                bundle.putBoolean("timeout", viewHolder.timeout);
                                                BaseFragment ztbFragment = ThematicClassDetailFragment.newInstance(bundle);
                                                startFragment(ztbFragment);
                                            }
                                        }
                                    }));
                        }else{
                            ToastUtils.showToast("您目前不是本班学员，请选择其他专题或课程学习。");
                        }
                    }else{
                        Map<String, String> params = new HashMap<>();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("appcustomeruuid", AppClient.APPUUID);
                        jsonObject.put("tid", viewHolder.id);
                        jsonObject.put("a_t",1);
                        String token = JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 10 * 60 * 1000, null);
                        params.put("requestvalue", token);
                        mCompositeSubscription.add(AppClient.getApiService().appthematicClassdetail(params)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new SubscriberCallBack<JSONObject>() {
                                    @Override
                                    protected void onSuccess(JSONObject jsonObject) {
                                        JSONObject jsonObject1 = jsonObject.getJSONObject("thematicclasslist");
                                        JSONObject thematicClasso = jsonObject1.getJSONObject("thematicClass");
                                        ThematicClass thematicClass = thematicClasso.toJavaObject(ThematicClass.class);

                                        String apptemplate= "";
                                        if(!TextUtils.isEmpty(thematicClass.getApptemplateurl())){
                                            apptemplate= thematicClass.getApptemplateurl();
                                        }
                                        if (!TextUtils.isEmpty(apptemplate)&&!"index".equalsIgnoreCase(apptemplate)) {
                                            WebViewFragment wf = WebViewFragment.newInstance(apptemplate+"?t="+System.currentTimeMillis(), true);
                                            startFragment(wf);
                                        } else {
                                            bundle.putString("id", viewHolder.id);
                                            bundle.putInt("showjoin", viewHolder.study);
                                            bundle.putBoolean("timeout", viewHolder.timeout);
                                            BaseFragment ztbFragment = ThematicClassDetailFragment.newInstance(bundle);
                                            startFragment(ztbFragment);
                                        }
                                    }
                                }));
                    }
                }
            });
            return viewHolder;
        }

        /**
         * Copies the id, study, type and timeout state onto the holder for the click listener. It
         * shows the title, the date range and the credit hours.
         */
        @Override
        public void onBindViewHolder(ZtbListItemViewHolder holder, int position) {
            ThematicClass thematicClass = ztblist.get(position);
            holder.id = thematicClass.getId();
            holder.tcname.setText(thematicClass.getTitle());
            // Only the first ten characters of the start and end times are shown, the yyyy-MM-dd
            // part. Both strings must be at least ten characters long.
            holder.tcdate.setText(thematicClass.getStartTime().substring(0, 10) + " 至 " + thematicClass.getEndTime().substring(0, 10));
            holder.zxs.setText("| " + thematicClass.getThematicscore() + "学时");
            SimpleDateFormat sdft = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

            boolean timeout = false;
            try {
                // The flag comes from DateTimeUtils.belongCalendar for now, the start and the end.
                // If either time fails to parse, the flag stays false.
                timeout = DateTimeUtils.belongCalendar(new Date(), sdft.parse(thematicClass.getStartTime()), sdft.parse(thematicClass.getEndTime()));
                Log.d("tctimeout","当前状态"+timeout);
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.study = thematicClass.getStudy();
            holder.timeout = timeout;
            // A false flag shows the ended label, and true shows the in-progress label. The same
            // flag is passed on as "timeout" when the class is opened.
            if (!timeout) {
                holder.zt.setText("已结束");
            } else {
                holder.zt.setText("进行中");
            }
            holder.type = thematicClass.getType();
        }

        @Override
        public int getItemCount() {
            return ztblist.size();
        }

        /**
         * Holds the views plus the id, study, type and timeout values that the click listener
         * reads from the last bind.
         */
        public class ZtbListItemViewHolder extends RecyclerView.ViewHolder {
            View selfview;
            TextView tcdate;
            TextView zxs;
            TextView tcname;
            TextView zt;
            Integer study;
            Integer type;
            String id;
            boolean timeout;

            public ZtbListItemViewHolder(View itemView) {
                super(itemView);
                selfview = itemView;
                tcdate = itemView.findViewById(R.id.tcdate);
                zxs = itemView.findViewById(R.id.zxs);
                tcname = itemView.findViewById(R.id.tcname);
                zt = itemView.findViewById(R.id.zt);
            }
        }
    }

    //广告公告适配器
    public class MarqueeViewAdapter extends XMarqueeViewAdapter<Notice> {

        /**
         * Context given by loadNews. Inflation and navigation here use the parent view's context
         * and the fragment instead.
         */
        private Context mContext;

        public MarqueeViewAdapter(List<Notice> datas, Context mContext) {
            super(datas);
            this.mContext = mContext;

        }

        @Override
        public View onCreateView(XMarqueeView parent) {
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.marqueeview_item, null);
        }

        /**
         * Shows each notice's title and date. Tapping it opens the notice-detail page for that
         * notice's id, built from HOST.
         */
        @Override
        public void onBindView(View convertView, View itemView, final int position) {
            TextView tv_one = (TextView) itemView.findViewById(R.id.marquee_tv_one);
            TextView tv_dt = (TextView) itemView.findViewById(R.id.marquee_dt);
            tv_one.setText(mDatas.get(position).getTitle());
            tv_dt.setText(mDatas.get(position).getDate());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewFragment wf = WebViewFragment.newInstance(AppClient.HOST + "/api/noticedetail.do?id=" + mDatas.get(position).getId(), true);
                    startFragment(wf);
                }
            });
        }
    }


}
