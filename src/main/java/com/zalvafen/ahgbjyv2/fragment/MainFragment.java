/*
 * Builds the home screen: a top bar with a scan button and a search/message popup, an image banner
 * loaded from the server, and a three-column grid of feature entries, each opening a fragment or
 * web page. onCreateView wires these up in order, then starts a permission chain (checkUpload with
 * onPermissionsGranted/onPermissionsDenied) that also runs a single version check. Each onResume
 * sends a login probe and reads the clipboard for a shared-course code, offering to open that
 * course. Network calls carry a JWT-wrapped JSON payload under "requestvalue" and run on the io
 * scheduler, with results delivered on the main thread. Their subscriptions are collected in one
 * CompositeSubscription.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.AhgbjyApplication;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.ScanLoginActivity;
import com.zalvafen.ahgbjyv2.adapter.BaseRecyclerAdapter;
import com.zalvafen.ahgbjyv2.adapter.RecyclerViewHolder;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.fragment.exam.OtherExamFragment;
import com.zalvafen.ahgbjyv2.fragment.listen.event.PausePlayingEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.RxBus;
import com.zalvafen.ahgbjyv2.fragment.personal.MessageActivity;
import com.zalvafen.ahgbjyv2.helper.GridDividerItemDecoration;
import com.zalvafen.ahgbjyv2.model.BannerModel;
import com.zalvafen.ahgbjyv2.model.CourseChapter;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.model.ItemDescription;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.CheckVersion;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * @Description: 应用主界面
 */
public class MainFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    RecyclerView mRecyclerView;

    QMUITopBar mTopBar;
    Banner banner;

    private ItemAdapter mItemAdapter;
    private PopupMenu popupMenu;

    /**
     * Collects every network subscription this fragment starts: the banner load, the login probe,
     * offline uploads, course detail refreshes and the special-class lookup.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Loading dialog for the banner request only; uploadstudy shows its own local dialog.
     */
    QMUITipDialog loading = null;

    /**
     * Banner records from the last successful load, kept so a click position can be mapped back to
     * its record; stays null until the first load succeeds.
     */
    List<BannerModel> bm = null;
    /**
     * Static so the static ItemAdapter can read it when binding grid cells; it is set in
     * onCreateView before the adapter is built.
     */
    static int margintop = 0;
    String[] abs = {"", ""};

    @Override
    protected View onCreateView() {
        // The view is inflated without a parent, so the layout's root params are ignored until the
        // framework attaches it.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_main, null);

        int screenHeight = DeviceUtils.getScreenSize(getContext()).y;
        mTopBar = (QMUITopBar) root.findViewById(R.id.topbar);

        mRecyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);

        banner = (Banner) root.findViewById(R.id.banner);
        // The banner takes 30% of the screen height, for example 720 px on a 2400 px tall screen.
        banner.getLayoutParams().height = (int) (screenHeight * 0.3);

        // Must be computed before initRecyclerView, which passes it to the divider and whose
        // adapter reads the static copy.
        margintop = getMargin(screenHeight);
        // Restores the stored user profile from the local database only when a user id is already
        // set.
        if (AppClient.UID != null)
            loadUser();
        List<MenuItem> mList = new ArrayList<MenuItem>();

        mList.add(new MenuItem(R.mipmap.searchbtnred, "搜索"));
        mList.add(new MenuItem(R.mipmap.msgred, "消息"));

        // The menu list order fixes the popup positions: 0 is search and 1 is messages, matching
        // the switch in initTopBar.
        initTopBar(mList);
        initRecyclerView(margintop);
        initBanner();
        // initBanner must run first so the image loader and click listener are in place before
        // loadBanner's result calls banner.start().
        loadBanner();

        // Runs on each view creation, but the asked field limits its version check to the first
        // call on this fragment instance.
        checkUpload();
        return root;
    }

    /**
     * @Description: 嗅探登录
     */
    private void testuid() {
        // Sends nothing when no user is logged in, or when checkNetWorkType reports 0, which is
        // treated as no connection.
        if (AppClient.UID != null) {
            int nettype = NetWork.checkNetWorkType(getContext());
            if (nettype == 0) return;
            Map<String, String> param = new HashMap<String, String>();
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("appcustomeruuid", AppClient.APPUUID);
            // The only payload field is the device uuid; the user id goes into the token builder
            // as its first argument.
            param.put("requestvalue", JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 600000L, null));
            mCompositeSubscription.add(AppClient.getApiService().userArchives(param)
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
        }
    }

    /**
     * @Description:上传学习记录
     */
    private void uploadstudy() {
        // The pending list is read and the database closed before any request starts, so callbacks
        // open their own SQLiteDB instances.
        SQLiteDB sqLiteDB = new SQLiteDB(getContext());
        List<Map<String, String>> list = sqLiteDB.getUploadList();
        sqLiteDB.close();
        // With no pending rows, nothing is shown and no network check is made.
        if (list.size() > 0) {
            int nettype = NetWork.checkNetWorkType(getContext());
            if (nettype == 0) return;
            final QMUITipDialog loading = new QMUITipDialog.Builder(getContext())
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord("检测到离线学习记录\r\n 正在上报，请稍等")
                    .create();
            loading.show();
            // Counts requests still outstanding: raised once per record and lowered in each
            // callback, so the dialog is dismissed when the last answer arrives.
            final AtomicInteger atomicInteger = new AtomicInteger(0);
            for (Map<String, String> map : list) {
                Map<String, String> param = new HashMap<String, String>();
                JSONObject jsonObject = new JSONObject();
                // When this loop runs on the main thread, the observeOn(mainThread) callbacks
                // cannot run until it finishes, so the counter holds the full record count before
                // any decrement.
                atomicInteger.addAndGet(1);
                // Captured as finals so each callback marks its own row and refreshes its own
                // course file.
                final String id = map.get("id");
                final String cid = map.get("cid");
                jsonObject.put("bCourseID", map.get("cid"));
                jsonObject.put("courseID", map.get("ccid"));
                Integer runtime = 0;
                try {
                    // The stored cost is in milliseconds and is sent in whole seconds: "95400"
                    // becomes 95. A missing or non-numeric value keeps runtime at 0, and a
                    // negative value is sent unchanged.
                    runtime = Integer.valueOf(map.get("cost"));
                    if (runtime > 0)
                        runtime = runtime / 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                jsonObject.put("runtime", runtime);
                jsonObject.put("appcustomeruuid", AppClient.APPUUID);
                param.put("requestvalue", JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 600000L, null));

                mCompositeSubscription.add(AppClient.getApiService().outLineClassTime(param)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SubscriberCallBack<JSONObject>() {

                            @Override
                            protected void onSuccess(JSONObject jsonObject) {
                                // A row is marked uploaded only when the reply has Status equal to
                                // 1; any other reply leaves it pending for a later upload.
                                if (jsonObject.containsKey("Status")) {
                                    if (jsonObject.getInteger("Status") == 1) {
                                        SQLiteDB sqLiteDB = new SQLiteDB(getContext());
                                        sqLiteDB.uploadOK(id);
                                        sqLiteDB.close();
                                        // Once the server has the time, the local course file is
                                        // refreshed with the server's chapter progress.
                                        updatelocalFile(cid);
                                    }
                                }
                                if (atomicInteger.decrementAndGet() == 0)
                                    loading.dismiss();
                            }

                            @Override
                            protected void onError() {
                                super.onError();
                                if (atomicInteger.decrementAndGet() == 0)
                                    loading.dismiss();
                                loading.dismiss();
                            }

                            @Override
                            protected void onFailure(ResultResponse response) {
                                if (atomicInteger.decrementAndGet() == 0)
                                    loading.dismiss();
                            }
                        }));
            }
        }

    }

    /**
     * @Description: 上传进度后更新本地文件
     */
    private void updatelocalFile(final String cid) {
        // The course folder is <download root>/ahgb/<cid>/, and course.dat in it holds the course
        // detail as JSON.
        final String coursesavepath = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "ahgb" + File.separator + cid + File.separator;
        File cdat = new File(coursesavepath + "course.dat");
        // Courses without a saved file are skipped, so no request is made for them.
        if (!cdat.exists()) return;
        // The local detail is parsed before the request, and the callback updates and rewrites
        // this same object.
        final CourseDetail courseDetail = JSONObject.parseObject(Utils.readFile(coursesavepath + "course.dat"), CourseDetail.class);

        Map<String, String> param = new HashMap<String, String>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appcustomeruuid", AppClient.APPUUID);
        jsonObject.put("cid", cid);
        param.put("requestvalue", JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 600000L, null));

        mCompositeSubscription.add(AppClient.getApiService().getCourseDetail(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<CourseDetail>() {

                    @Override
                    protected void onSuccess(CourseDetail remoteDetail) {
                        // Merges by chapter id. Each local chapter that has a remote chapter with
                        // the same id takes that remote chapter's learntime, percent and studylen,
                        // and is then added to the new list in local order.
                        List<CourseChapter> localchaper = courseDetail.getChaper();
                        LinkedList<CourseChapter> list = new LinkedList<CourseChapter>();
                        List<CourseChapter> remotechaper = remoteDetail.getChaper();
                        for (CourseChapter localc : localchaper) {
                            for (CourseChapter remotec : remotechaper) {
                                if (localc.getId().equals(remotec.getId())) {
                                    localc.setLearntime(remotec.getLearntime());
                                    localc.setPercent(remotec.getPercent());
                                    localc.setStudylen(remotec.getStudylen());
                                    list.add(localc);
                                }
                            }
                        }
                        // The rewritten chapter list holds only the matched chapters, so a local
                        // chapter the server no longer returns is dropped from the saved file.
                        courseDetail.setChaper(list);
                        //将服务器端进度写回本地课程文件
                        try {
                            // Overwrites course.dat with the merged detail as UTF-8 JSON; write
                            // errors are only printed, and the old file content may then be lost
                            // or partial.
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(new File(coursesavepath + "course.dat")),
                                    "UTF-8");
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


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Passes the result on so EasyPermissions can call onPermissionsGranted or
        // onPermissionsDenied with the same request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //设置回调
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Static guard against the clipboard check running twice at once: set to 1 while a check runs
     * and set back to 0 when it ends or returns early.
     */
    static int sharedialog = 0;

    @Override
    public void onResume() {
        super.onResume();

        testuid();                   //嗅探时验证登录
        // Runs on every resume, so a share code copied in another app is noticed when the user
        // comes back.
        getClipboardData();
    }

    private void getClipboardData() {
        // 界面就绪后再读取剪贴板
        getActivity().getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (sharedialog == 0) {
                    sharedialog += 1;
                    Log.d("剪切板", "访问次数:" + sharedialog);

                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null && clipboard.hasPrimaryClip()) {  // 判断剪贴板是否有内容
                        int count = clipboard.getPrimaryClip().getItemCount();
                        if (count > 0) {
                            String shareinfo = String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
                            if (!TextUtils.isEmpty(shareinfo)) {
                                // The text must start with the fixed share prefix and have a "]"
                                // after index 1. For "<prefix>[Course A]XYZ", cname is "[Course
                                // A]" and shareCode is "XYZ".
                                int tmp = shareinfo.indexOf("]");
                                if (shareinfo.startsWith("复制口令打开安徽干部教育在线app可查看")) {
                                    if (tmp > 1) {
                                        final String shareCode = shareinfo.substring(tmp + 1, shareinfo.length());
                                        final String cname = shareinfo.substring(0, tmp + 1).replace("复制口令打开安徽干部教育在线app可查看", "");
                                        // A code already in AppClient.SHAREINFO is treated as
                                        // handled, so no dialog is shown and the guard is reset
                                        // first.
                                        if (AppClient.SHAREINFO != null && AppClient.SHAREINFO.indexOf(shareCode) != -1) {
                                            sharedialog = 0;
                                            return;
                                        }

                                        new QMUIDialog.MessageDialogBuilder(getContext())
                                                .setTitle("课程分享")
                                                .setMessage("是否进入\r\n" + cname + "课程学习?")
                                                .addAction("去学习", new QMUIDialogAction.ActionListener() {
                                                    @Override
                                                    public void onClick(QMUIDialog dialog, int index) {
                                                        dialog.dismiss();
                                                        // The share code is gzip-decompressed, then
                                                        // Base64-decoded to get the course id passed to
                                                        // LearnCourseFragment as "cid".
                                                        String uc = GzipUtils.uncompress(shareCode);
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("cid", new String(Base64.decode(uc, Base64.DEFAULT)));
                                                        bundle.putInt("ztb", 0);

                                                        BaseFragment fragment = LearnCourseFragment.newInstance(bundle);
                                                        clipboard.setPrimaryClip(clipboard.getPrimaryClip());
                                                        // Replacing the clipboard with empty text stops the
                                                        // same code from prompting again on the next resume.
                                                        clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                                                        startFragment(fragment);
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
                        }
                    }
                    // Reached after the dialog is shown without waiting for it, so a later resume
                    // can check the clipboard again while the dialog is still open.
                    sharedialog = 0;
                }
            }
        });
    }

    /**
     * @Description: 获取页面边距
     */
    private int getMargin(int height) {
        // Only screens taller than 640 dp get extra spacing: a third of the excess. For 780 dp,
        // off is (780 - 640) / 3 = 46 dp, converted back to pixels; at 640 dp or less the result
        // is 0.
        int h = QMUIDisplayHelper.px2dp(getContext(), height);

        if (h > 640) {
            int off = ((h - 640) / 3);
            int px = QMUIDisplayHelper.dp2px(getContext(), off);
            return px;
        } else
            return 0;

    }

    /** The code of the last request made by checkUpload, -1 before the first. */
    int asked = -1;

    /**
     * 动态申请权限并检查版本更新
     * The system serves one request at a time, so only the next one is asked here; the answer to
     * it asks the one after.
     */
    public void checkUpload() {
        // Records whether this is the chain's first call, before the branches below change asked.
        boolean first = asked < 0;
        // Example: with storage granted and camera missing, the first call sets asked to 1 and
        // asks for the camera. Granting it calls back with code 1, which equals asked, so the next
        // call moves on to read storage.
        if (asked < 0 && !EasyPermissions.hasPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            asked = 0;
            EasyPermissions.requestPermissions(this.getActivity(), "由于需要临时数据存储，申请使用读取存储权限，请确认", 0, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (asked < 1 && !EasyPermissions.hasPermissions(getContext(), Manifest.permission.CAMERA)) {
            asked = 1;
            EasyPermissions.requestPermissions(this.getActivity(), "由于需要支持APP扫码登录和上传头像功能，申请使用摄像头权限，请确认", 1, Manifest.permission.CAMERA);
        } else if (asked < 2 && !EasyPermissions.hasPermissions(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            asked = 2;
            EasyPermissions.requestPermissions(this.getActivity(), "由于需要读取临时配置文件，申请使用读取存储权限，请确认", 2, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (asked < 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            if (!EasyPermissions.hasPermissions(getContext(), Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                asked = 3;
                EasyPermissions.requestPermissions(this.getActivity(), "由于APP支持自动升级功能，申请使用升级安装APP权限，请确认", 3, Manifest.permission.REQUEST_INSTALL_PACKAGES);
            }
        // The update check runs once per fragment instance, on the first call, whether or not a
        // permission request was made.
        if (first) {
            CheckVersion.checkUrl = "http://www.portal.example/resources//fileinfos/v.json";
            CheckVersion.update(getContext(), true);
        }

    }

    /**
     * @Description: 加载用户资料
     */
    private void loadUser() {
        SQLiteDB sqLiteDB = new SQLiteDB(getContext());
        // Loads the saved user data from the local database; this runs only when AppClient.UID is
        // already set.
        sqLiteDB.loadUserFromDB();
        sqLiteDB.close();

    }


    /**
     * @Description: 异步获取广告
     */
    private void loadBanner() {
        // Kept in a field so every callback of the banner request can dismiss it.
        loading = new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("页面加载中,请稍后...")
                .create();
        loading.show();
        mCompositeSubscription.add(AppClient.getApiService().bannerlist()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<BannerModel>>() {

                    @Override
                    protected void onSuccess(List<BannerModel> bannerModels) {
                        // Binding happens before the dismiss, so the banner starts playing while
                        // the dialog is still on screen.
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
                        if (loading != null)
                            loading.dismiss();
                    }
                }));
    }

    /**
     * @Description: 展示广告数据
     */
    private void bannerData(List<BannerModel> bannerModels) {
        List<String> images = new ArrayList<String>();
        // The list is kept in bm so OnBannerClick can map a position to its record; positions
        // match because images are added in the same order.
        bm = bannerModels;
        List<String> titles = new ArrayList<String>();
        for (BannerModel b : bm) {
            // Each image URL is the fixed resource prefix followed by the record's image path.
            images.add("http://www.portal.example/resources/" + b.getImagePath());

            titles.add(b.getName());
        }
        banner.setImages(images);
        // start() is needed for the banner to show the new images.
        banner.start();
    }

    /**
     * @Description: 初始化顶部广告条
     */
    private void initBanner() {
        banner.setImageLoader(new GlideImageLoader());

        banner.setOnBannerListener(new OnBannerListener() {

            @Override
            public void OnBannerClick(int position) {
                // Clicks do nothing offline except show a toast, since every target below needs
                // the network.
                if (!NetWork.checkNetWork(getContext())) {
                    ToastUtils.showToast("没有网络连接,请连接网络或使用离线学习功能");
                    return;
                }
                testuid();
                // Relies on bm having been filled by a successful banner load; positions come from
                // the same list that built the images.
                BannerModel bannerModel = bm.get(position);
                // The type picks the target: 0 a course, 1 to 3 a notice page, 4 a web page that
                // needs login, 5 a special-class page fetched first, 6 a thematic class, 7 and 8
                // the two exam tabs, 9 a login-gated work view. Other types do nothing.
                switch (bannerModel.getType()) {
                    case 0:
                        Bundle bundle = new Bundle();
                        bundle.putString("cid", bannerModel.getValue());
                        // ztb is 0 for an ordinary course; the thematic class case below passes 1.
                        bundle.putInt("ztb", 0);
                        startFragment(LearnCourseFragment.newInstance(bundle));
                        break;
                    case 1:
                        startFragment(WebViewFragment.newInstance(AppClient.HOST + "/api/noticedetail.do?id=" + bannerModel.getValue(), true));

                        break;
                    case 2:
                        startFragment(WebViewFragment.newInstance(AppClient.HOST + "/api/noticedetail.do?id=" + bannerModel.getValue(), true));

                        break;
                    case 3:
                        startFragment(WebViewFragment.newInstance(AppClient.HOST + "/api/noticedetail.do?id=" + bannerModel.getValue(), true));

                        break;
                    case 4:
                        // Users who are not logged in go to the login screen instead of the page.
                        if (AppClient.UID == null) {
                            startFragment(LoginFragment.newInstance(null));

                            return;
                        }
                        startFragment(WebViewFragment.newInstance(bannerModel.getValue(), true));

                        break;

                    case 5:
                        Map<String, String> param = new HashMap<String, String>();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("appcustomeruuid", AppClient.APPUUID);
                        jsonObject.put("id", bannerModel.getValue());
                        // The special-class page URL is not in the banner record, so it is
                        // requested from the server before a web view opens.
                        jsonObject.put("a_t", 1);
                        param.put("requestvalue", JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 600000L, null));
                        mCompositeSubscription.add(AppClient.getApiService().specialclassindex(param)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new SubscriberCallBack<JSONObject>() {

                                    @Override
                                    protected void onSuccess(JSONObject jsonObject) {
                                        String url = jsonObject.getString("appurl");
                                        // A returned URL that does not start with "http" is
                                        // treated as a path and prefixed with AppClient.HOST.
                                        if (url != null && url.startsWith("http")) {
                                            startFragment(WebViewFragment.newInstance(jsonObject.getString("appurl"), true));
                                        } else
                                            startFragment(WebViewFragment.newInstance(AppClient.HOST + jsonObject.getString("appurl"), true));
                                    }
                                }));
                        break;
                    case 6:
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("id", bannerModel.getValue());
                        bundle1.putInt("ztb", 1);
                        startFragment(ThematicClassDetailFragment.newInstance(bundle1));
                        break;
                    case 7:
                        startFragment(OtherExamFragment.newInstance(0));
                        break;
                    case 8:
                        startFragment(OtherExamFragment.newInstance(1));
                        break;
                    case 9:
                        if (AppClient.UID == null) {

                            startFragment(LoginFragment.newInstance(null));

                            return;

                        }
                        String url = bannerModel.getValue();
                        // Same rule as case 5: full URLs are used as given, and other values are
                        // appended to AppClient.HOST.
                        if (url != null && url.startsWith("http")) {
                            startFragment(ControlBarWorkViewFragment.newInstance(url));
                        } else
                            startFragment(ControlBarWorkViewFragment.newInstance(AppClient.HOST + url));

                        break;
                }

            }
        });

        //设置banner样式
        banner.setBannerStyle(1);
        //设置图片加载器
        banner.setImageLoader(new GlideImageLoader());
        //设置banner动画效果
        banner.setBannerAnimation(Transformer.DepthPage);
        //设置自动轮播
        banner.isAutoPlay(true);
        //设置轮播时间
        banner.setDelayTime(3000);
        //设置指示器位置（当banner模式中有指示器时）
        banner.setIndicatorGravity(6);
    }

    /**
     * @Description: 初始化弹出菜单项
     */
    private void initTopBar(List<MenuItem> list) {
        // Builds the dropdown from the list passed in; its positions match the order the caller
        // added items.
        popupMenu = new PopupMenu(getActivity());
        popupMenu.needAnimationStyle(true).setAnimationStyle(R.style.TRM_ANIM_STYLE).setHeight(300)
                .addMenuList(list).setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position) {
                switch (position) {

                    case 0:
                        // The ItemDescription passed to LoginFragment names SearchFragment as the
                        // target.
                        if (AppClient.UID == null) {

                            ItemDescription itemDescription = new ItemDescription(SearchFragment.class, "搜索", "搜索接口",
                                    R.mipmap.course, true);

                            startFragment(LoginFragment.newInstance(itemDescription));
                            return;

                        }
                        // A login probe is sent before the screen opens, as with the other
                        // logged-in actions here.
                        testuid();
                        Bundle bundle = new Bundle();
                        // Marks the search as opened from the home screen rather than from a
                        // course page.
                        bundle.putBoolean("FROMCOURSE", false);

                        startFragment(SearchFragment.newInstance(bundle));
                        break;
                    case 1:
                        if (AppClient.UID == null) {

                            // The description passed to LoginFragment names MainFragment, although
                            // the message screen is an activity.
                            ItemDescription itemDescription = new ItemDescription(MainFragment.class, "消息", "消息接口",
                                    R.mipmap.course, true);

                            startFragment(LoginFragment.newInstance(itemDescription));
                            return;

                        }
                        testuid();
                        startActivity(new Intent(getContext(), MessageActivity.class));
                        break;
                }
            }
        });

        mTopBar.addRightImageButton(R.mipmap.menu_icon, R.mipmap.menu_icon).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dropdown is placed under the view found by that id, shifted 10 dp
                        // left.
                        popupMenu.showAsDropDown(getBaseFragmentActivity().findViewById(R.mipmap.menu_icon), Utils.dip2px(getBaseFragmentActivity(), -10), 0);

                    }
                });
        mTopBar.addLeftImageButton(R.mipmap.scancode, R.mipmap.scancode).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without the camera permission, the tap only asks for it (request code
                        // 1), and the user must tap again. The answer reaches the same callbacks,
                        // so if checkUpload's last request was also code 1, its chain continues.
                        if (!EasyPermissions.hasPermissions(getContext(), Manifest.permission.CAMERA))
                            EasyPermissions.requestPermissions(getActivity(), "拍照", 1, Manifest.permission.CAMERA);
                        else {

                            if (AppClient.UID == null) {
                                ItemDescription itemDescription = new ItemDescription(PersonalFragment.class, "搜索", "搜索接口",
                                        R.mipmap.course, true);

                                startFragment(LoginFragment.newInstance(itemDescription));
                                return;

                            }
                            testuid();
                            Intent it = new Intent(getContext(), ScanLoginActivity.class);
                            // Starts the scanner from the first available context: the activity,
                            // then the fragment context, then the application context.
                            if (getActivity() != null)
                                getActivity().startActivity(it);
                            else if (getContext() != null)
                                getContext().startActivity(it);
                            else if (AhgbjyApplication.getContext() != null)
                                AhgbjyApplication.getContext().startActivity(it);
                        }
                    }
                });
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * @Description:初始化主菜单
     */
    private void initRecyclerView(int margintop) {
        // The adapter gets the cached list from getItemData, so positions in the click handler
        // index that same list.
        mItemAdapter = new ItemAdapter(getContext(), getItemData());
        mItemAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                ItemDescription mItemData = mItemAdapter.getItem(position);
                if (!NetWork.checkNetWork(getContext())) {
                    // Offline, only the personal-center entry may open; every other entry shows a
                    // toast and stops.
                    if (!mItemData.getName().equals("个人中心")) {
                        ToastUtils.showToast("没有联网,请使用离线课程功能");
                        return;
                    }

                }

                try {
                    // Entries flagged as needing login send users who are not logged in to
                    // LoginFragment with the entry itself. If they are also offline, only a toast
                    // is shown.
                    if (mItemData.isLoginrequire() && AppClient.UID == null) {
                        if (!NetWork.checkNetWork(getContext())) {
                            ToastUtils.showToast("请在联网登录状态下使用.");
                            return;
                        }
                        startFragment(LoginFragment.newInstance(mItemData));
                        return;

                    }
                    BaseFragment fragment;
                    // An entry whose detail text is an http or https URL opens in a web view
                    // instead of its fragment class.
                    if (mItemData.getmKitDetailDescription().startsWith("http://") || mItemData.getmKitDetailDescription().startsWith("https://")) {
                        String url = mItemData.getmKitDetailDescription();
                        // Replaces the "getuid()" placeholder with the upper-cased user id. The
                        // check needs index above 0, which holds for the teaching plan URL because
                        // the placeholder sits after the host and query.
                        if (url.indexOf("getuid()") > 0)
                            url = url.replace("getuid()", AppClient.UID.toUpperCase());
                        fragment = WebViewFragment.newInstance(url, true);
                    } else
                        fragment = (BaseFragment) mItemData.getFragmentClass().newInstance();
                    startFragment(fragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mRecyclerView.setAdapter(mItemAdapter);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Three columns, matching the GridLayoutManager span above, with margintop passed to the
        // divider.
        mRecyclerView.addItemDecoration(new GridDividerItemDecoration(getContext(), 3, margintop));
    }

    private List<ItemDescription> itemdatas = null;

    /**
     * Built once and cached, so every call returns the same list instance and positions stay
     * stable.
     */
    private List<ItemDescription> getItemData() {
        if (itemdatas == null) {
            itemdatas = new ArrayList<ItemDescription>();
            // The only entry whose detail text is a URL; its "getuid()" placeholder is filled in
            // on click.
            ItemDescription data = new ItemDescription(WebViewFragment.class, "教学计划", AppClient.HOST + "/api/techingplan.do?userid=getuid()",
                    R.mipmap.f_jxjh_b, true);

            itemdatas.add(data);

            // The only entry that opens without login.
            itemdatas.add(new ItemDescription(NewsFragment.class, "通知公告", "新闻公告",
                    R.mipmap.f_tz_b, false));

            itemdatas.add(new ItemDescription(CourseListFragment.class, "在线课程", "在线学习",
                    R.mipmap.f_kc_b, true));

            itemdatas.add(new ItemDescription(ThematicClassFragment.class, "专题班", "在线学习",
                    R.mipmap.f_pxb_b, true));

            itemdatas.add(new ItemDescription(ForumFragment.class, "在线社区", "在线学习",
                    R.mipmap.f_forum_b, true));

            itemdatas.add(new ItemDescription(SpecialFragment.class, "学习专栏", "学习专栏",
                    R.mipmap.f_zl_b, true));

            itemdatas.add(new ItemDescription(LibraryListFragment.class, "电子图书馆", "电子图书馆",
                    R.mipmap.f_tsg_b, true));


            itemdatas.add(new ItemDescription(OtherExamFragment.class, "学习帮助", "竞赛答题",
                    R.mipmap.f_dt, true));
            itemdatas.add(new ItemDescription(PersonalFragment.class, "个人中心", "在线学习",
                    R.mipmap.f_grzx_b, true));
        }
        return itemdatas;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Codes 0 and 1 both show the same storage toast; codes 2 and 3 show none.
        switch (requestCode) {
            case 0:
                Toast.makeText(getContext(), "已获取使用存储权限", Toast.LENGTH_SHORT).show();

                break;
            case 1:
                Toast.makeText(getContext(), "已获取使用存储权限", Toast.LENGTH_SHORT).show();
                break;
        }
        // Continues the permission chain only for an answer to checkUpload's own latest request.
        if (requestCode == asked) {
            checkUpload();
        }

    }

    @Override
    public void onPermissionsDenied(final int requestCode, final List<String> perms) {

        StringBuffer accpedPermsStrBuf = new StringBuffer();
        for (String perm : perms) {
            accpedPermsStrBuf.append(perm).append("\n");
        }
        // 去掉末尾的换行符
        accpedPermsStrBuf.replace(accpedPermsStrBuf.length() - 1, accpedPermsStrBuf.length(), "");

        switch (requestCode) {
            case 0:
                // Only the first permission of the request is named in the toast.
                Toast.makeText(getContext(), "已拒绝权限" + perms.get(0), Toast.LENGTH_SHORT).show();

                break;
            case 1:
                Toast.makeText(getContext(), "已拒绝使用存储权限" + perms.get(0), Toast.LENGTH_SHORT).show();
                break;
        }

        /*
         * 若拒绝了权限(勾选了不再提醒)，弹出引导框
         */
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            Toast.makeText(getContext(), "已拒绝权限" + accpedPermsStrBuf + "并不再询问", Toast.LENGTH_SHORT).show();

            new AppSettingsDialog.Builder(this)
                    .setRationale("此功能需要" + accpedPermsStrBuf + "权限，否则无法正常使用，是否打开设置")
                    .setPositiveButton("好")
                    .setNegativeButton("不行")
                    .build()
                    .show();
        }
        // A denial still moves the chain on, so a refused permission does not stop the later
        // requests.
        if (requestCode == asked) {
            checkUpload();
        }
    }

    /**
     * @Description: 菜单列表item adapter
     */
    static class ItemAdapter extends BaseRecyclerAdapter<ItemDescription> {

        public ItemAdapter(Context context, List<ItemDescription> list) {
            super(context, list);
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.home_item_layout;
        }

        @Override
        public void bindData(RecyclerViewHolder holder, int position, ItemDescription item) {
            if (item.getIconRes() != 0) {
                holder.getImageView(R.id.item_icon).setImageResource(item.getIconRes());
            }
            int h = holder.getView(R.id.item).getLayoutParams().height;
            // Adds the static margintop to the cell height read from its current layout params.
            holder.getView(R.id.item).getLayoutParams().height = h + margintop;
        }
    }

    @Override
    protected boolean handlerBackPress() {
        // Back presses never leave this screen directly; they open a confirm dialog instead.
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
                        // Playback is paused through the event bus before the process ends,
                        // because System.exit skips normal activity teardown.
                        RxBus.getInstance().post(new PausePlayingEvent());
                        dialog.dismiss();
                        System.exit(0);
                    }
                })
                .create()
                .show();
        // Returning true marks the back press as handled.
        return true;
    }

    @Override
    protected boolean canDragBack() {
        // Swipe-back is disabled, so leaving the home screen goes only through the back-press
        // dialog.
        return false;
    }


}
