/*
 * Builds the personal-centre screen: a header showing the user's training record, a grouped menu
 * of study and settings entries, and an admin button in the top bar when the server approves it.
 * onCreateView wires the views, builds the menu and starts three request paths: checkApproval
 * through initTopBar, userArchives through loadData, and userArchives again through loadUserinfo.
 * loadData fills the header online; offline or on error it falls back to loaduserinfofromdb, which
 * reads the USERINFO.dat summary that loadUserinfo writes. After a successful online load,
 * uploadstudy sends pending offline study records from SQLiteDB, and each accepted record triggers
 * updatelocalFile to merge the server's chapter progress into that course's course.dat. Every
 * network subscription goes into one CompositeSubscription, while the cache-clearing countdown is
 * kept apart in mSubscription so onDestroy can cancel it.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.just.agentweb.AgentWebConfig;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.AdminActivity;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.fragment.personal.CertificateListFragment;
import com.zalvafen.ahgbjyv2.fragment.personal.FeedBackListFragment;
import com.zalvafen.ahgbjyv2.fragment.personal.MyCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.personal.MyExamFragment;
import com.zalvafen.ahgbjyv2.model.CourseChapter;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.CheckVersion;
import com.zalvafen.ahgbjyv2.utils.NetWork;
import com.zalvafen.ahgbjyv2.utils.RxCountDown;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;
import com.zalvafen.ahgbjyv2.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Screen state lives in the view fields below and in the static AppClient fields it reads
 * (APPUUID, UID, RealName) and writes (UTPID, and the identity fields cleared on logout).
 */
public class PersonalFragment extends BaseFragment {
    QMUITopBar mTopBar;
    QMUIGroupListView mGroupListView;
    ImageView passflag;
    /**
     * Header text views: loadData fills all six online, loaduserinfofromdb fills only khsj,
     * learncount and studyscore from the cached file, so bx and xx stay at their layout defaults
     * when offline.
     */
    TextView username,khsj,learncount,studyscore,bx,xx;
    Button gottotal,gotoxx,gotobx;
    /**
     * Holds the subscriptions of every request started in this class: loadUserinfo, loadData,
     * loadAdmin, uploadstudy and updatelocalFile.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Only the cleanCache countdown is kept here; it is the one subscription that onDestroy
     * cancels.
     */
    private Subscription mSubscription;

    @Override
    protected View onCreateView() {
        // Inflated without a parent; the returned root becomes the fragment's view, and every
        // findViewById below searches inside it.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.fragment_personal, null);
        mTopBar = root.findViewById(R.id.topbar);
        mGroupListView = root.findViewById(R.id.groupListView);
        username  = root.findViewById(R.id.username);
        khsj  = root.findViewById(R.id.khsj);
        passflag = root.findViewById(R.id.passflag);
        learncount  = root.findViewById(R.id.learncount);
        studyscore  = root.findViewById(R.id.studyscore);
        // RealName is read once here, so a later change to AppClient.RealName does not update the
        // greeting until the view is created again.
        username.setText(AppClient.RealName+",您好");
        bx = root.findViewById(R.id.bx);
        xx = root.findViewById(R.id.xx);

        gotoxx = root.findViewById(R.id.gotoxx);
        gotobx = root.findViewById(R.id.gotobx);
        gottotal =root.findViewById(R.id.gottotal);

        // The three header buttons all open CourseListFragment and differ only in the "tp"
        // argument: 1 for gotoxx, 2 for gotobx, and none for gottotal.
        gotoxx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    CourseListFragment fragment = new CourseListFragment();
                    Bundle b = new Bundle();
                    b.putInt("tp",1);
                    fragment.setArguments(b);
                    startFragment(fragment);
            }
        });

        // An empty Bundle is passed, so the list fragment finds no "tp" key and uses whatever
        // default it has for that case.
        gottotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CourseListFragment fragment = new CourseListFragment();
                Bundle b = new Bundle();
                fragment.setArguments(b);
                startFragment(fragment);
            }
        });

        gotobx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CourseListFragment fragment = new CourseListFragment();
                Bundle b = new Bundle();
                b.putInt("tp",2);
                fragment.setArguments(b);
                startFragment(fragment);
            }
        });
        // The menu is built first, then the three requests start; their results come back on the
        // main thread in any order, so no step here may rely on another request having finished.
        initgroupList();
        initTopBar();
        loadData();
        loadUserinfo();

        return root;
    }

    /**
     * Only delegates to the base class; no request code is handled on this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the user archive and saves a text summary to USERINFO.dat, so the header can still
     * be shown when the device is offline.
     */
    private void loadUserinfo(){
        Map<String,String> RequestMap=new HashMap<>();
        JSONObject bean = new JSONObject();
        bean.put("appcustomeruuid", AppClient.APPUUID);// 客户ID
        // The JWT carries UID and the JSON payload; the third argument is 10*60*1000 = 600000, ten
        // minutes if read as milliseconds, and every request in this class builds its token the
        // same way.
        String requestvalue = JWTUtil.createJWT(AppClient.UID, bean.toJSONString(), 10 * 60 * 1000, null);
        RequestMap.put("requestvalue", requestvalue);
        // Network work runs on the io scheduler and the callback on the main thread, so onSuccess
        // does its file writing on the UI thread.
        mCompositeSubscription.add(AppClient.getApiService().userArchives(RequestMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>(){
                    @Override
                    protected void onSuccess(JSONObject result) {
                        // A null archive writes nothing, so any earlier USERINFO.dat stays as it
                        // was.
                        if (result==null)
                            return;
                        Integer type = result.getInteger("type");
                        // Root folder "ahgb" under FileDownloader's default save root;
                        // updatelocalFile keeps per-course folders under the same directory.
                        String fpath =  FileDownloadUtils.getDefaultSaveRootPath()+ File.separator +"ahgb"+File.separator;
                        File path = new File(fpath);
                        // The mkdirs result is not checked; if the folder cannot be made, the
                        // FileOutputStream below throws FileNotFoundException, which the catch
                        // prints.
                        if (!path.exists())
                            path.mkdirs();
                        String userinfofile = fpath+ "USERINFO.dat";
                        File uf = new File(userinfofile);
                        try {
                            Map<String,String> detail = new HashMap<>();
                            String startdt = result.getString("startdt");
                            String eds = result.getString("repairviewedt");
                            // Keeps the text before the first space, so a value holding a date and
                            // a time keeps only the date. Because the test is indexOf > 0, a value
                            // starting with a space (index 0) is left whole, unlike the != -1 test
                            // in loadData, which would cut it to an empty string.
                            if (startdt != null && !"".equals(startdt) && startdt.indexOf(" ")>0){
                                startdt = startdt.substring(0,startdt.indexOf(" "));
                            }
                            if (eds != null && !"".equals(eds) && eds.indexOf(" ")>0){
                                eds = eds.substring(0,eds.indexOf(" "));
                            }
                            // Keys pxsj, wczt, xfyq and xfzt are the ones loaduserinfofromdb looks
                            // for; renaming any of them breaks the offline header.
                            detail.put("pxsj","培训时间:"+startdt+"至"+eds);
                            detail.put("wczt",String.valueOf(type));
                            // Same requirement text that loadData puts on learncount, so the
                            // offline and online views match.
                            detail.put("xfyq","学时要求:"+result.getString("reachcredithour")+"学时(必修学时占比≥"+ result.getJSONObject("techingplan").getString("compulsoryPrecent")+"%)");
                            // Total, compulsory and elective hours are joined into one string
                            // here, whereas loadData splits them across studyscore, bx and xx.
                            detail.put("xfzt","获得学时:"+result.getString("credithour")+"学时(必修"+result.getString("compulsorycredithour")+"学时 选修"+result.getString("electivecredithour")+"学时)");
                            // The file is overwritten in full each time and written as UTF-8,
                            // which is the encoding loaduserinfofromdb reads with.
                            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(uf), "UTF-8");
                            writer.write(JSONObject.toJSONString(detail));
                            writer.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Only the base class's error handling runs; the cached file is left
                    // untouched.
                    @Override
                    protected void onError() {
                        super.onError();
                    }
                }));
    }

    /**
     * Refreshes a downloaded course's saved chapter progress from the server; a course with no
     * course.dat is skipped before any request is made.
     */
    private void updatelocalFile(String cid){
        // Per-course folder: root/ahgb/<cid>/, the same place course.dat is read from and written
        // back to.
        String coursesavepath = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "ahgb" + File.separator+cid+File.separator;// 课程保存路径
        String filepath = coursesavepath+"course.dat";
        File f = new File(filepath);
        if (!f.exists()){
            return;
        }
        // Parsed before the request and held in a final local so the callback can merge into it;
        // the server's CourseDetail is used only for its chapter list.
        final CourseDetail coudet =  JSONObject.parseObject(Utils.readFile(coursesavepath+"course.dat","UTF-8"), CourseDetail.class);

        Map<String, String> RequestMap = new HashMap<>();
        JSONObject bean = new JSONObject();
        bean.put("appcustomeruuid", AppClient.APPUUID);// 客户ID
        // The course id goes into the token payload next to the customer id.
        bean.put("cid", cid);//课程ID
        String requestvalue = JWTUtil.createJWT(AppClient.UID, bean.toJSONString(), 10 * 60 * 1000, null);
        RequestMap.put("requestvalue", requestvalue);
        mCompositeSubscription.add(AppClient.getApiService().getCourseDetail(RequestMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<CourseDetail>(){
                    @Override
                    protected void onSuccess(CourseDetail cb) {
                        // For each local chapter, every server chapter with an equal id copies
                        // learntime, percent and studylen onto it and appends it. Local order is
                        // kept, and a local chapter with no server match is dropped: local [A,B,C]
                        // with server [A,C] gives [A,C] carrying the server's progress.
                        List<CourseChapter> chapters = coudet.getChaper();
                        LinkedList<CourseChapter> newcha = new LinkedList<>();
                        List<CourseChapter> ncourses = cb.getChaper();
                        for (CourseChapter ch:chapters){
                            for(CourseChapter chn:ncourses){
                                if (ch.getId().equals(chn.getId())){
                                    ch.setLearntime(chn.getLearntime());
                                    ch.setPercent(chn.getPercent());
                                    ch.setStudylen(chn.getStudylen());
                                    newcha.add(ch);
                                }
                            }
                        }
                        // The merged list replaces the old one before the whole CourseDetail is
                        // written back.
                        coudet.setChaper(newcha);
                        try {
                            // Overwrites the same course.dat read at the start, as UTF-8 to match
                            // the reader.
                            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(coursesavepath+"course.dat")), "UTF-8");
                            writer.write(JSONObject.toJSONString(coudet));
                            writer.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * Sends offline study records to the server, one outLineClassTime request each, behind a
     * loading dialog that closes when the last reply arrives.
     */
    private void uploadstudy(){
        /*离线数据上传*/
        SQLiteDB db = new SQLiteDB(getContext());
        // The database is closed right after reading; each success callback opens its own instance
        // to mark its record.
        List<Map<String,String>> ulok_list = db.getUploadList();
        db.close();
        // With no pending records, or no network, nothing is shown and no request is sent.
        if (ulok_list.size()>0){
            // A result of 0 means no network, as the comment in loadData states.
            if (NetWork.checkNetWorkType(getContext())!=0){
                QMUITipDialog tipDialog = new QMUITipDialog.Builder(getContext())
                        .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                        .setTipWord("检测到离线学习记录\r\n 正在上报，请稍等")
                        .create();
                tipDialog.show();
                // Counts outstanding requests. The loop runs on the main thread and replies are
                // delivered there too, so the counter reaches the full record count before any
                // callback decrements it: three records give 3, and the third reply brings it to 0
                // and closes the dialog.
                AtomicInteger c = new AtomicInteger(0);
                for(Map<String,String> m:ulok_list){
                    Map<String, String> RequestMap=new HashMap<>();
                    JSONObject bean = new JSONObject();
                    c.addAndGet(1);
                    // id and cid are captured for the callbacks: id marks the database row, cid
                    // picks the course file to refresh.
                    final String id = m.get("id");
                    final String cid = m.get("cid");
                    bean.put("courseid",m.get("cid"));
                    bean.put("ccid",m.get("ccid"));
                    // The stored cost string is parsed and positive values are divided by 1000
                    // with integer division, so "125400" sends 125; zero and negative values pass
                    // through unchanged, and a missing or non-numeric value leaves 0 because the
                    // exception is caught.
                    Integer cost =0;
                    try{
                        cost = Integer.valueOf(m.get("cost"));
                        if (cost>0){
                            cost = cost/1000;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    bean.put("time", cost);
                    bean.put("appcustomeruuid", AppClient.APPUUID);// 客户ID
                    String requestvalue = JWTUtil.createJWT(AppClient.UID, bean.toJSONString(), 10 * 60 * 1000, null);
                    RequestMap.put("requestvalue", requestvalue);
                    mCompositeSubscription.add(AppClient.getApiService().outLineClassTime(RequestMap)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SubscriberCallBack<JSONObject>(){
                                @Override
                                protected void onSuccess(JSONObject cb) {
                                    // Marks only this record as uploaded, by its id, after the
                                    // server accepts it.
                                    SQLiteDB db = new SQLiteDB(getContext());
                                    db.uploadOK(id);
                                    db.close();
                                    //上报成功，更新本地文件
                                    updatelocalFile(cid);
                                    if (c.decrementAndGet()==0)
                                        tipDialog.dismiss();
                                }
                                @Override
                                protected void onError() {
                                    super.onError();
                                    if (c.decrementAndGet()==0)
                                        tipDialog.dismiss();
                                    tipDialog.dismiss();
                                }
                                @Override
                                protected void onFailure(ResultResponse response) {
                                    if (c.decrementAndGet()==0)
                                        tipDialog.dismiss();
                                }
                            }));
                }
            }
        }
    }

    /**
     * Fills the header from the server, or from the cached USERINFO.dat when offline or when the
     * request errors.
     */
    private void loadData(){
        /*
        无网络时读取本地保存的数据
         */
        if (NetWork.checkNetWorkType(getContext())==0) {//0-表示无网络
            // Returning here means no request is made and uploadstudy is not run while offline.
            loaduserinfofromdb();
            return;
        }

        Map<String,String> RequestMap=new HashMap<>();
        JSONObject bean = new JSONObject();
        bean.put("appcustomeruuid", AppClient.APPUUID);// 客户ID
        String requestvalue = JWTUtil.createJWT(AppClient.UID, bean.toJSONString(), 10 * 60 * 1000, null);
        RequestMap.put("requestvalue", requestvalue);
        mCompositeSubscription.add(AppClient.getApiService().userArchives(RequestMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>(){
                    @Override
                    protected void onSuccess(JSONObject result) {
                        if (result!=null) {
                            Integer type = result.getInteger("type");
                            String startdt = result.getString("startdt");
                            String eds = result.getString("repairviewedt");
                            // Cuts at the first space, including when it is at index 0.
                            if (startdt != null && !"".equals(startdt) && startdt.indexOf(" ") != -1){
                                startdt = startdt.substring(0,startdt.indexOf(" "));
                            }
                            if (eds != null && !"".equals(eds) && eds.indexOf(" ") != -1){
                                eds = eds.substring(0,eds.indexOf(" "));
                            }
                            khsj.setText("培训时间:"+startdt+"至"+eds);
                            // A type of 1 shows the gpass image; any other value shows ngpass.
                            if (type==1){
                                passflag.setImageResource(R.mipmap.gpass);
                            }else {
                                passflag.setImageResource(R.mipmap.ngpass);
                            }
                            // Keeps the teaching-plan id in the shared static AppClient.UTPID.
                            AppClient.UTPID = result.getString("techingPlanId");
                            learncount.setText("学时要求:"+result.getString("reachcredithour")+"学时(必修学时占比≥"+result.getJSONObject("techingplan").getString("compulsoryPrecent")+"%)");
                            studyscore.setText(result.getString("credithour"));
                            bx.setText(result.getString("compulsorycredithour"));
                            xx.setText(result.getString("electivecredithour"));
                            // Pending offline records are sent only after a successful, non-null
                            // archive load.
                            uploadstudy();
                        }else {
                            // A null archive shows the no-plan message and hides passflag; bx and
                            // xx keep their previous text.
                            khsj.setText("暂无年度培训计划");
                            passflag.setVisibility(View.GONE);
                            learncount.setText("");
                            studyscore.setText("");
                        }
                    }
                    @Override
                    protected void onError() {
                        // A failed request falls back to the cached file, just as the offline path
                        // does.
                        super.onError();
                        loaduserinfofromdb();
                    }
                }));
    }

    /**
     * Shows the summary that loadUserinfo saved; each key is applied only when it is present in
     * the file.
     */
    private void loaduserinfofromdb(){
        String fpath =  FileDownloadUtils.getDefaultSaveRootPath()+ File.separator +"ahgb"+File.separator;
        String userinfofile = fpath+ "USERINFO.dat";
        String userdetail = Utils.readFile(userinfofile,"UTF-8");
        // Empty content means nothing has been cached yet, so the layout's defaults stay.
        if (userdetail.equals("") || userdetail==null)
            return;
        JSONObject u = JSONObject.parseObject(userdetail);
        if (u.containsKey("pxsj"))khsj.setText(u.getString("pxsj"));
        // Only a value other than 1 changes the image to ngpass; a value of 1 leaves whatever
        // image the layout set.
        if (u.containsKey("wczt") && u.getInteger("wczt")!=1)passflag.setImageResource(R.mipmap.ngpass);
        if (u.containsKey("xfyq"))learncount.setText(u.getString("xfyq"));
        // Offline, studyscore gets the combined hours string from xfzt, not the single number
        // shown online.
        if (u.containsKey("xfzt"))studyscore.setText(u.getString("xfzt"));
    }

    /**
     * loadAdmin only starts an async request, so the title is set straight away and the admin
     * button may appear later.
     */
    private void initTopBar() {
        loadAdmin();
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * Asks the server whether this customer has approval rights; only a true answer adds the admin
     * button.
     */
    private void loadAdmin(){

        Map<String,String> RequestMap=new HashMap<>();
        JSONObject bean = new JSONObject();
        bean.put("appcustomeruuid", AppClient.APPUUID);// 客户ID
        String requestvalue = JWTUtil.createJWT(AppClient.UID, bean.toJSONString(), 10 * 60 * 1000, null);
        RequestMap.put("requestvalue", requestvalue);
        mCompositeSubscription.add(AppClient.getApiService().checkApproval(RequestMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<Boolean>(){
                    @Override
                    protected void onSuccess(Boolean cb) {
                        if (cb){
                            // The button is added when the reply arrives; a false reply or an
                            // error leaves the top bar as it is.
                            mTopBar.addRightImageButton(R.mipmap.mgruser,R.mipmap.mgruser).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(getContext(), AdminActivity.class);
                                    startActivity(i);
                                }
                            });
                        }
                    }
                }));
    }

    /**
     * Creates ten menu items and adds them in two sections: seven study entries, then cache
     * clearing, upgrade and logout.
     */
    private void initgroupList() {
        QMUICommonListItemView itemWithDetail = mGroupListView.createItemView("我的课程");
        itemWithDetail.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        itemWithDetail.setImageDrawable(ContextCompat.getDrawable(getContext(),R.mipmap.kechengbaoguanli));
        QMUICommonListItemView collectItem = mGroupListView.createItemView("课程收藏");
        collectItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        collectItem.setImageDrawable(ContextCompat.getDrawable(getContext(),R.mipmap.shoucang));
        QMUICommonListItemView offlineItem = mGroupListView.createItemView("离线课程");
        offlineItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        offlineItem.setImageDrawable(ContextCompat.getDrawable(getContext(),R.mipmap.xiazai));
        QMUICommonListItemView mtestall = mGroupListView.createItemView("我的考试");
        mtestall.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        mtestall.setImageDrawable(ContextCompat.getDrawable(getContext(),R.mipmap.kaoshianpai));

        QMUICommonListItemView mzhengshu = mGroupListView.createItemView("我的证书");
        mzhengshu.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        mzhengshu.setImageDrawable(ContextCompat.getDrawable(getContext(),R.mipmap.zhengshu));

        QMUICommonListItemView help = mGroupListView.createItemView("学习帮助");
        help.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        help.setImageDrawable(ContextCompat.getDrawable(getContext(),R.mipmap.bangzhu));

        QMUICommonListItemView fkitem = mGroupListView.createItemView("故障反馈");
        fkitem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        fkitem.setImageDrawable(ContextCompat.getDrawable(getContext(),R.mipmap.yijianfankui));

        QMUICommonListItemView cleancache = mGroupListView.createItemView("缓存清理");
        cleancache.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        cleancache.setImageDrawable(ContextCompat.getDrawable(getContext(),R.mipmap.shanchu));

        QMUICommonListItemView systemup = mGroupListView.createItemView("系统升级");
        systemup.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        systemup.setImageDrawable(ContextCompat.getDrawable(getContext(),R.mipmap.banbenshengji));

        QMUICommonListItemView logout = mGroupListView.createItemView("退出");
        logout.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        logout.setImageDrawable(ContextCompat.getDrawable(getContext(),R.mipmap.logout));

        /**
         * 我的学习
         */
        QMUIGroupListView.newSection(getContext())
                .setTitle("我的学习")
                .addItemView(itemWithDetail, new View.OnClickListener() {   //我的课程
                    @Override
                    public void onClick(View v) {
                        // Six of the seven study entries check the network first and show a toast
                        // when offline; only the offline-course entry opens without this check.
                        if (!NetWork.checkNetWork(getContext())){
                            ToastUtils.showToast("没有联网,请使用离线课程功能");
                        }else {
                            BaseFragment fg = MyCourseFragment.newInstance();
                            startFragment(fg);
                        }
                    }
                })
                .addItemView(collectItem, new View.OnClickListener() {     //课程收藏
                    @Override
                    public void onClick(View v) {
                        if (!NetWork.checkNetWork(getContext())){
                            ToastUtils.showToast("没有联网,请使用离线课程功能");
                        }else {
                            BaseFragment fg = MyFavCourseFragment.newInstance();
                            startFragment(fg);
                        }
                    }
                })
                .addItemView(offlineItem, new View.OnClickListener() {     //离线课程
                    @Override
                    public void onClick(View v) {
                        // Opens without a network check, so downloaded courses stay reachable
                        // offline.
                        BaseFragment fg = OffLineCourseFragment.newInstance();
                        startFragment(fg);
                    }
                })
                .addItemView(mtestall, new View.OnClickListener() {        //我的考试
                    @Override
                    public void onClick(View v) {
                        if (!NetWork.checkNetWork(getContext())){
                            ToastUtils.showToast("没有联网,请使用离线课程功能");
                        }else {
                            BaseFragment fg = MyExamFragment.newInstance();
                            startFragment(fg);
                        }
                    }
                })
                .addItemView(mzhengshu, new View.OnClickListener() {      //我的证书
                    @Override
                    public void onClick(View v) {
                        if (!NetWork.checkNetWork(getContext())){
                            ToastUtils.showToast("没有联网,请使用离线课程功能");
                        }else {
                            CertificateListFragment fg = new CertificateListFragment();
                            startFragment(fg);
                        }
                    }
                })
                .addItemView(help, new View.OnClickListener() {           //学习帮助
                    @Override
                    public void onClick(View v) {
                        if (!NetWork.checkNetWork(getContext())){
                            ToastUtils.showToast("没有联网,请使用离线课程功能");
                        }else {
                            HelpFragment fg = new HelpFragment();
                            startFragment(fg);
                        }
                    }
                })
                .addItemView(fkitem, new View.OnClickListener() {         //故障反馈
                    @Override
                    public void onClick(View v) {
                        if (!NetWork.checkNetWork(getContext())){
                            ToastUtils.showToast("没有联网,请使用离线课程功能");
                        }else {
                            FeedBackListFragment fg = new FeedBackListFragment();
                            startFragment(fg);
                        }
                    }
                })
                .addTo(mGroupListView);

        /**
         * 系统设置
         */
        QMUIGroupListView.newSection(getContext())
                .setTitle("系统设置")
                .addItemView(cleancache, new View.OnClickListener() {   //缓存清理
                    @Override
                    public void onClick(View v) {
                        // Online, the cache is cleared at once; offline, the user must confirm
                        // first, since the dialog warns that clearing may stop offline playback.
                        if (NetWork.checkNetWork(getContext())){
                            cleanCache();
                        }else {
                            new QMUIDialog.MessageDialogBuilder(getContext())
                                    .setTitle("是否清理缓存")
                                    .setMessage("目前离线模式，清理缓存后离线可能可能无法播放，是否清理?")
                                    .addAction("取消", new QMUIDialogAction.ActionListener() {
                                        @Override
                                        public void onClick(QMUIDialog dialog, int index) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .addAction("清理", new QMUIDialogAction.ActionListener() {
                                        @Override
                                        public void onClick(QMUIDialog dialog, int index) {
                                            dialog.dismiss();
                                            cleanCache();
                                        }
                                    }).create().show();
                        }
                    }
                })
                .addItemView(systemup, new View.OnClickListener() {     //系统升级
                    @Override
                    public void onClick(View v) {
                        if (NetWork.checkNetWork(getContext())){
                            // Sets the shared static CheckVersion.checkUrl before calling update,
                            // so the version check reads from that address.
                            CheckVersion.checkUrl ="https://app.example/resources//fileinfos/v.json";
                            CheckVersion.update(getContext(),true);
                        }else {
                            ToastUtils.showToast("离线模式，无法自动升级");
                        }
                    }
                })
                .addItemView(logout, new View.OnClickListener() {       //退出
                    @Override
                    public void onClick(View v) {
                        new QMUIDialog.MessageDialogBuilder(getContext())
                                .setTitle("是否退出登录")
                                .setMessage("请确认是否退出登录?")
                                .addAction("取消", new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        dialog.dismiss();
                                    }
                                })
                                .addAction("退出登录", new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        // Logout clears the static identity fields, resets the
                                        // saved login settings, removes the stored login keys, and
                                        // then opens the login screen.
                                        AppClient.APPUUID=null;
                                        AppClient.DomainID=null;
                                        AppClient.UID=null;
                                        AppClient.RealName=null;
                                        SharedPreferences DTaccountsettings =getContext().getSharedPreferences("SETTING_Infos", Context.MODE_PRIVATE);
                                        // In SETTING_Infos, judgeText is set to "yes" and the
                                        // saved user name and password are emptied; commit writes
                                        // synchronously, so the values are saved before the login
                                        // screen opens.
                                        DTaccountsettings.edit().putString("judgeText","yes").putString("userNameText","").putString("passwordText", "").commit();

                                        // Removes the stored identity keys from LOGIN_INFOS; other
                                        // keys in that file stay.
                                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("LOGIN_INFOS", Context.MODE_PRIVATE);
                                        sharedPreferences.edit()
                                                .remove("APPUUID")
                                                .remove("UID")
                                                .remove("UIMG")
                                                .remove("OORGANID")
                                                .remove("REALNAME")
                                                .remove("USERACCOUNT")
                                                .commit();
                                        dialog.dismiss();
                                        // A new LoginFragment is started with a null argument.
                                        startFragment(LoginFragment.newInstance(null));
                                    }
                                }).create().show();
                    }
                })
                .addTo(mGroupListView);
    }

    /**
     * 清理缓存
     */
    private void cleanCache() {
        // Clears AgentWeb's disk cache, then shows a loading tip for the length of a countdown and
        // reports success when the countdown completes.
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("清理中，请稍后")
                .create();
        // The clearing call is made here, before the countdown starts; the countdown only decides
        // how long the tip stays on screen.
        AgentWebConfig.clearDiskCache(getContext());
        // Kept in mSubscription so onDestroy can cancel it; once cancelled, onCompleted is not
        // delivered and neither the dismiss nor the toast runs.
        mSubscription = RxCountDown.countDown(3)
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // The tip appears when the countdown is subscribed, not when the dialog is
                        // built.
                        tipDialog.show();
                    }
                })
                .subscribe(new Subscriber<Integer>() {
                    // Completion of the countdown closes the tip and shows the success toast.
                    @Override
                    public void onCompleted() {
                        tipDialog.dismiss();
                        ToastUtils.showToast("缓存清理成功.");
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Integer aLong) {

                    }
                });
    }

    /**
     * Only the cleanCache countdown is cancelled here; the subscriptions held in
     * mCompositeSubscription are not touched.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    /**
     * Returns false for every back press, leaving the result to be handled by BaseFragment.
     */
    @Override
    protected boolean handlerBackPress() {
        return false;
    }
}
