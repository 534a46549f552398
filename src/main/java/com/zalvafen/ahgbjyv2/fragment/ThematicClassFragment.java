/*
 * Lists thematic training classes in a pull-to-refresh RecyclerView and sends a tapped row to its
 * detail screen. Each resume and each pull-down calls loadData, which sends a JWT-wrapped query on
 * an IO thread and then, on the main thread, rebuilds specialClasslist from the response's "list"
 * and "atthematicclass" arrays before notifying the adapter. The adapter binds each class to a row
 * and copies its id, study state, type and time-window flag into the holder, where the row's click
 * listener reads them to request the class detail. That detail's app template URL decides between
 * the native detail fragment and a web view. View creation also binds PlayService and keeps its
 * instance in a static field.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.listen.PlayService;
import com.zalvafen.ahgbjyv2.model.ThematicClass;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ThematicClassFragment extends BaseFragment {

    /**
     * Every request made by loadData and by the row click handlers is added here, so all of this
     * fragment's Rx subscriptions are held in one place.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    /**
     * Created in onCreateView; it reads specialClasslist directly, so any change to that list
     * needs a notify call before the RecyclerView shows it.
     */
    private SpecialClassListAdapter adapter = null;

    QMUITopBar mTopBar;
    //课目列表view
    RecyclerView recyclerView;
    //刷新布局
    RefreshLayout refreshLayout;
    /**
     * Static, so one service reference is shared by every instance of this fragment;
     * initPlayService skips binding while it is non-null, and onServiceDisconnected sets it back
     * to null.
     */
    private static PlayService mPlayService;

    //播放管理
    private boolean isBinded;
    private boolean playOnceBind;
    String bxid;
    //分页标记
    int page = 1;

    //播放控制
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Unwraps the binder returned for the PlayService intent bound in initPlayService to
            // reach the service object itself.
            mPlayService = ((PlayService.PlayerBinder) iBinder).getPlayService();
            isBinded = true;
            if (isBinded && playOnceBind) {
                playOnceBind = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the shared reference lets the next initPlayService call bind again.
            mPlayService = null;
        }
    };

    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.fragment_mythematic, null);
        mTopBar = root.findViewById(R.id.topbar);
        recyclerView = root.findViewById(R.id.recyclerView);
        refreshLayout = root.findViewById(R.id.refreshLayout);

        // Must run after mTopBar is looked up above, since initTopBar adds the back button to it.
        initTopBar();
        initPlayService();

        //禁止列表 自适应可视内容
        recyclerView.setHasFixedSize(true);
        //列表显示为线性布局
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SpecialClassListAdapter();
        recyclerView.setAdapter(adapter);
        //刷新控制
        refreshLayout.setEnableAutoLoadMore(false);
        // A pull-down resets to the first page before loading, so the page == 1 check in onSuccess
        // is what ends the refresh animation.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {//刷新
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                page = 1;
                loadData();
            }
        });
        return root;
    }

    /**
     * 初始化播放服务
     */
    private void initPlayService(){
        if (mPlayService == null) {
            // BIND_AUTO_CREATE starts the service if it is not running; binding is asynchronous,
            // so mPlayService stays null until onServiceConnected fires.
            getContext().bindService(new Intent(getContext(), PlayService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            msg.getData().getString("data");
        }
    };

    private List<ThematicClass> specialClasslist = new ArrayList<>();

    private void loadstaticData(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonstr= getStaticTC();
                if(jsonstr==null){
                    Message msg = new Message();
                    Bundle b = new Bundle();// 存放数据
                    b.putString("data", null);
                    msg.setData(b);

                    handler.sendMessage(msg);
                }else{
                    Message msg = new Message();
                    Bundle b = new Bundle();// 存放数据
                    b.putString("data", jsonstr);
                    msg.setData(b);

                    handler.sendMessage(msg);

                }

            }
        }).start();

    }

    private String getStaticTC(){
        String jsonarray=null;
        if(AppClient.BXZTB==null){
            OkHttpClient mOkHttpClient = new okhttp3.OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .connectTimeout(120, TimeUnit.SECONDS)//设置连接超时时间
                    .readTimeout(120, TimeUnit.SECONDS)//设置读取超时时间
                    .writeTimeout(120, TimeUnit.SECONDS)//设置写的超时时间
                    .build();
            okhttp3.Request request = new Request.Builder()
                    .url("https://www.portal.example/resources/fileinfos/tc.json")
                    .get()
                    .build();
            Call call = mOkHttpClient.newCall(request);
            try{
                Response response =  call.execute();
                jsonarray = response.body().string();

                AppClient.BXZTB=jsonarray;

            }catch (IOException e){
                e.printStackTrace();
            }

        }else{
            jsonarray=AppClient.BXZTB;
        }
        return jsonarray;
    }

    private void loadData() {

        // The request carries a single field, requestvalue, holding the signed token; the query
        // fields (page, count 10, a_t 1, organisation id and customer uuid) travel inside the
        // token's JSON payload.
        Map<String, String> params = new HashMap<>();
        JSONObject object = new JSONObject();
        object.put("page",page);
        object.put("count",10);
        object.put("a_t",1);
        object.put("oorganid", AppClient.OORGANID);
        object.put("appcustomeruuid",AppClient.APPUUID);
        // The 10 * 60 * 1000 argument is 600000 milliseconds, that is ten minutes.
        String token = JWTUtil.createJWT(AppClient.UID,object.toJSONString(),10 * 60 * 1000,null);
        params.put("requestvalue",token);
        // subscribeOn(io) keeps the network call off the UI thread, and observeOn(mainThread) lets
        // onSuccess touch the adapter and the refresh layout.
        mCompositeSubscription.add(AppClient.getApiService().thematicClasslist(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject t) {
                        // Clearing first makes each successful response replace the previous rows
                        // rather than append to them.
                        if(specialClasslist.size()>0){
                            specialClasslist.clear();
                        }
                        if (t != null){
                            if(t.containsKey("list")){
                                // Rows under "list" are tagged issq 0 and come first; rows under
                                // "atthematicclass" are tagged issq 1 and follow, e.g. 3 and 2
                                // entries give positions 0 to 2 with issq 0 and 3 to 4 with issq
                                // 1, which onBindViewHolder prefixes with "[授权]".
                                JSONArray lists=t.getJSONArray("list");
                                List<ThematicClass> classes = new ArrayList<>();
                                for (int i = 0; i < lists.size(); i++) {
                                    JSONObject classobj=lists.getJSONObject(i);
                                    String paramStr = classobj.toJSONString();
                                    // Each element is serialised back to a string and parsed by
                                    // fastjson, which maps its keys onto ThematicClass fields.
                                    ThematicClass tc = JSONObject.parseObject(paramStr,ThematicClass.class);
                                    tc.setIssq(0);
                                    classes.add(tc);

                                }
                                specialClasslist.addAll(classes);
                            }
                            if(t.containsKey("atthematicclass")){
                                JSONArray lists=t.getJSONArray("atthematicclass");
                                List<ThematicClass> classes = new ArrayList<>();
                                for (int i = 0; i < lists.size(); i++) {
                                    JSONObject classobj=lists.getJSONObject(i);
                                    String paramStr = classobj.toJSONString();
                                    ThematicClass tc = JSONObject.parseObject(paramStr,ThematicClass.class);
                                    tc.setIssq(1);
                                    classes.add(tc);
                                }
                                specialClasslist.addAll(classes);

                            }
                           adapter.notifyDataSetChanged();
                        }
                        // Only a first-page load ends the pull-to-refresh animation.
                        if (page == 1) {
                            //刷新完成
                            refreshLayout.finishRefresh();
                        }
                        if (t.size() < 10) {
                            //提示加载完成并更改显示更多为没有更多
                            refreshLayout.finishLoadMore();
                            refreshLayout.setEnableLoadMore(false);
                        }

                    }
                }));
    }

    private void initTopBar() {
        // The back button pops this fragment off the fragment stack.
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * Takes no arguments; the fragment reads no bundle and loads everything through loadData.
     */
    public static BaseFragment newInstance() {
        return new ThematicClassFragment();
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }

    @Override
    public void onResume() {
        // Reloading on every resume refreshes the rows after the user comes back from a detail or
        // web screen; the request is started before super.onResume runs.
        loadData();
        super.onResume();
    }

    /**
     * 列表适配器
     */
    public class SpecialClassListAdapter extends RecyclerView.Adapter<SpecialClassListAdapter.SpecialClassListListItemViewHolder> {

        @Override
        public SpecialClassListAdapter.SpecialClassListListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for layout params but not attached, since RecyclerView
            // attaches item views itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.thematicclasslist_view, parent, false);
            SpecialClassListAdapter.SpecialClassListListItemViewHolder viewHolder = new SpecialClassListAdapter.SpecialClassListListItemViewHolder(v);
            // The listener is set once per holder and reads the holder's fields at click time, so
            // it acts on whichever class onBindViewHolder last bound to this holder.
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle bundle = new Bundle();
                    Map<String, String> params = new HashMap<>();
                    JSONObject object = new JSONObject();
                    object.put("appcustomeruuid", AppClient.APPUUID);
                    // tid is the row's class id; the token is built the same way as in loadData,
                    // with the same ten-minute argument.
                    object.put("tid", viewHolder.id);
                    object.put("a_t",1);
                    String token = JWTUtil.createJWT(AppClient.UID, object.toJSONString(), 10 * 60 * 1000, null);
                    params.put("requestvalue", token);
                    // Type 1 classes are opened only when study is not 3; study == 3 shows a toast
                    // instead. Every other type fetches the detail without that check, and both
                    // paths share the same success handling.
                    if(viewHolder.type == 1) {
                        if(viewHolder.study!=3){
                            mCompositeSubscription.add(AppClient.getApiService().appthematicClassdetail(params)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new SubscriberCallBack<JSONObject>() {
                                        @Override
                                        protected void onSuccess(JSONObject tt) {
                                            // The detail sits under
                                            // thematicclasslist.thematicClass; only its
                                            // apptemplateurl is used here.
                                            JSONObject tcdetail = tt.getJSONObject("thematicclasslist").getJSONObject("thematicClass");
                                            ThematicClass tcdetails=tcdetail.toJavaObject(ThematicClass.class);
                                            String apptemplate="";
                                            if(!TextUtils.isEmpty(tcdetails.getApptemplateurl())){
                                                apptemplate = tcdetails.getApptemplateurl();
                                            }
                                            // An empty template or "index" (case ignored) opens
                                            // the native ThematicClassDetailFragment with the
                                            // row's id, study value as showjoin, and timeout flag.
                                            // Any other value is opened in WebViewFragment with
                                            // "?t=" plus the current milliseconds appended, so a
                                            // template "tpl" becomes "tpl?t=<millis>" and each
                                            // open gets a distinct URL.
                                            if (TextUtils.isEmpty(apptemplate) || "index".equalsIgnoreCase(apptemplate)) {
                                                bundle.putString("id", viewHolder.id);
                                                bundle.putInt("showjoin", viewHolder.study);
                                                bundle.putBoolean("timeout", viewHolder.timeout);
                                                startFragment(ThematicClassDetailFragment.newInstance(bundle));
                                            } else {
                                                WebViewFragment fragment = WebViewFragment.newInstance(apptemplate+"?t="+System.currentTimeMillis(), true);
                                                startFragment(fragment);
                                            }

                                        }
                                    }));
                        }else{
                            ToastUtils.showToast("您目前不是本班学员，请选择其他专题或课程学习。");
                        }
                    }else{
                        // Same detail request and routing as the type 1 branch, reached for every
                        // type other than 1 with no study check.
                        mCompositeSubscription.add(AppClient.getApiService().appthematicClassdetail(params)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new SubscriberCallBack<JSONObject>() {
                                    @Override
                                    protected void onSuccess(JSONObject tt) {
                                        JSONObject tcdetail = tt.getJSONObject("thematicclasslist").getJSONObject("thematicClass");
                                        ThematicClass tcdetails=tcdetail.toJavaObject(ThematicClass.class);
                                        String apptemplate="";
                                        if(!TextUtils.isEmpty(tcdetails.getApptemplateurl())){
                                            apptemplate = tcdetails.getApptemplateurl();
                                        }
                                        if (TextUtils.isEmpty(apptemplate) || "index".equalsIgnoreCase(apptemplate)) {
                                            bundle.putString("id", viewHolder.id);
                                            bundle.putInt("showjoin", viewHolder.study);
                                            bundle.putBoolean("timeout", viewHolder.timeout);
                                            startFragment(ThematicClassDetailFragment.newInstance(bundle));
                                        } else {
                                            WebViewFragment fragment = WebViewFragment.newInstance(apptemplate+"?t="+System.currentTimeMillis(), true);
                                            startFragment(fragment);
                                        }

                                    }
                                }));
                    }
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(SpecialClassListListItemViewHolder holder, int position) {
            // Positions follow the order loadData filled the list: "list" rows first, then
            // "atthematicclass" rows.
            ThematicClass thematicClass = specialClasslist.get(position);
            holder.tcname.setText(thematicClass.getTitle());
            // Authorised rows overwrite the plain title set just above with the prefixed one.
            if(thematicClass.getIssq()==1){
                holder.tcname.setText("[授权]"+thematicClass.getTitle());
            }
            holder.issq=thematicClass.getIssq();
            // Cached on the holder for the click listener, which sends it as tid.
            holder.id = thematicClass.getId();
            String startTimestr="";
            // Keeps the first 10 characters, the yyyy-MM-dd date part of a "yyyy-MM-dd hh:mm:ss"
            // value; the start time must be longer than 10 characters and the end time at least
            // 10, otherwise the string stays empty.
            if(thematicClass.getStartTime()!=null && thematicClass.getStartTime().length()>10) {
                startTimestr = thematicClass.getStartTime().substring(0, 10);
            }
            String endTimestr="";
            if(thematicClass.getEndTime()!=null && thematicClass.getEndTime().length()>=10) {
                endTimestr = thematicClass.getEndTime().substring(0, 10);
            }
            boolean timeout=false;
            // A new formatter is made per bind; both times must start in this pattern to parse.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            try {
                // A null or unparseable time makes parse throw; the catch leaves timeout false, so
                // such rows take the greyed branch below. The flag is whatever
                // DateTimeUtils.belongCalendar returns for the current time against the start and
                // end.
                timeout = DateTimeUtils.belongCalendar(new Date(),formatter.parse(thematicClass.getStartTime()),formatter.parse(thematicClass.getEndTime()));
                Log.d("tctimeout","当前状态"+timeout);
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.study = thematicClass.getStudy();
            // A false flag shows the status icon and greys the title; true hides the icon and
            // draws the title in black. Both branches set every view's visibility and colour
            // because holders are reused, and both keep tcnum and tclimit invisible.
            if (timeout != true) {//已过期
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setImageResource(R.mipmap.ywc);
                holder.tcnum.setVisibility(View.INVISIBLE);
                holder.tcname.setTextColor(Color.parseColor("#88888888"));
                holder.tclimit.setVisibility(View.INVISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
                holder.tcnum.setVisibility(View.INVISIBLE);
                holder.tcname.setTextColor(Color.parseColor("#000000"));
                holder.tclimit.setVisibility(View.INVISIBLE);
            }
            holder.timeout = timeout;
            // With both dates empty this reads "培训时间: 至 ".
            holder.tcdate.setText("培训时间:" + startTimestr + " 至 " + endTimestr);
            // Splitting a yyyy-MM-dd string on "-" gives year, month and day; only the first two
            // are shown.
            if(startTimestr!=null && !"".equals(startTimestr)){
                String months[]=startTimestr.split("-");
                holder.year.setText(months[0]);
                holder.mon.setText(months[1]);
            }
            String limitstr="";
            // A quota of -1 means unlimited; otherwise remaining seats are quota minus sign-ups,
            // e.g. quota 30 with 12 sign-ups shows 18, and with no sign-up count shows 30.
            if(thematicClass.getQuotaum()==-1){
                limitstr="班级名额:不限制";
            }else{
                // 无人报名时按0人计算
                int peoplenum = thematicClass.getPeoplenum() == null ? 0 : thematicClass.getPeoplenum();
                limitstr="班级名额:还剩<font color='red'>"+(thematicClass.getQuotaum()-peoplenum)+"<font>人";
            }

            // Html.fromHtml turns the font tag into a red span around the remaining count.
            holder.tclimit.setText(Html.fromHtml(limitstr));
            // A null sign-up count shows the "no one has signed up" message rather than a number.
            if (thematicClass.getPeoplenum() == null) {
                holder.tcnum.setText("报名人数:暂无人员报名");
            } else {
                holder.tcnum.setText("报名人数:" + thematicClass.getPeoplenum() + "人");
            }
            // type drives the click listener's branching; specialtype is copied along with it.
            holder.type = thematicClass.getType();
            holder.specialtype=thematicClass.getSpecialtype();


        }

        @Override
        public int getItemCount() {
            // The count reads the shared list directly, so it changes as soon as loadData clears
            // or fills it.
            return specialClasslist.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so the recycled pool only hands a holder back
            // to the same position and onCreateViewHolder runs once per distinct position.
            return position;
        }


        /**
         * Holds the row's views plus the bound class's id, timeout, study, type, specialtype and
         * issq, copied in by onBindViewHolder so the click listener can act without looking up the
         * list.
         */
        public class SpecialClassListListItemViewHolder extends RecyclerView.ViewHolder {

            View selfview;

            String id;
            boolean timeout;

            /**
             * Boxed; the click listener compares it with 3 for type 1 classes and passes it on as
             * showjoin.
             */
            Integer study;

            Integer type;

            TextView year;
            TextView mon;
            TextView tcname;
            TextView tcdate;
            TextView tclimit;
            TextView tcnum;
            ImageView status;
            String specialtype;
            Integer issq;

            public SpecialClassListListItemViewHolder(View itemView) {
                super(itemView);
                // The whole row view is kept so the click listener covers the entire row.
                selfview = itemView;
                year = itemView.findViewById(R.id.year);
                mon = itemView.findViewById(R.id.mon);
                tcname =  itemView.findViewById(R.id.tcname);
                tcdate =  itemView.findViewById(R.id.tcdate);
                tclimit =  itemView.findViewById(R.id.tclimit);
                tcnum =  itemView.findViewById(R.id.tcnum);
                status =  itemView.findViewById(R.id.status);
            }
        }
    }

}
