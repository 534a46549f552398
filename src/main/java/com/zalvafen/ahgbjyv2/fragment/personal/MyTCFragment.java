/*
 * Shows the current user's thematic classes as a paged list with pull-to-refresh and load-more,
 * and opens a class when its row is tapped. onCreateView wires a RecyclerView to the inner adapter
 * and calls loadData, which sends a JWT-signed page request. The results are parsed into
 * ThematicClass objects and placed in specialClasslist, the list the adapter reads. The page field
 * is shared by both refresh listeners and the response callback: refresh resets it to 1, load-more
 * increments it, and the callback uses it to decide whether to clear the list. Tapping a row
 * fetches the class detail and opens either a web page or the native detail screen, while course
 * categories are cached in the background.
 */
package com.zalvafen.ahgbjyv2.fragment.personal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.fragment.ThematicClassDetailFragment;
import com.zalvafen.ahgbjyv2.fragment.WebViewFragment;
import com.zalvafen.ahgbjyv2.model.ThematicClass;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.SharedSpaces;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MyTCFragment extends BaseFragment {


    /**
     * Holds every request subscription made by this fragment, including those started by row taps,
     * so they share one container.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private SpecialClassListAdapter adapter = null;
    RecyclerView recyclerView;

    RefreshLayout refreshLayout;
    QMUITopBar mTopBar;


    String bxid;
    /**
     * One-based page number sent with each list request; page 1 means a fresh load that replaces
     * whatever the list shows.
     */
    int page = 1;
    @Override
    protected View onCreateView() {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_mytc , null);
        recyclerView = view.findViewById(R.id.recyclerView);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        recyclerView.setHasFixedSize(true);
        //创建默认的线性LayoutManager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);

        this.adapter = new MyTCFragment.SpecialClassListAdapter();
        recyclerView.setAdapter(adapter);

        // The first page is requested before the listeners are attached; page is still 1 here, so
        // the callback treats it as a fresh load.
        loadData();
        // With auto load-more off, further pages load only when the user pulls up at the end of
        // the list.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Refresh restarts at page 1, so the response callback clears the old rows before
                // adding the new ones.
                page = 1;
                loadData();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // page is advanced before the request, so a pull-up after page 2 has loaded asks
                // for page 3.
                page++;
                loadData();
            }
        });

        return view;
    }

    private void loadstaticData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = getStaticTC();

                if (result==null){
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("data",null);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }else {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("data",result);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        }).start();
    }
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String data = msg.getData().getString("data");
        }
    };
    private String getStaticTC(){
        if (AppClient.BXZTB == null){
            OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url("https://www.training-portal.example/resources/fileinfos/tc.json")
                    .get()
                    .build();

            try {
                Response response = client.newCall(request).execute();
                AppClient.BXZTB = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return AppClient.BXZTB;
    }

    /**
     * Backing list for the adapter; it is only changed inside the response callback on the main
     * thread, each change followed by notifyDataSetChanged.
     */
    private List<ThematicClass> specialClasslist = new ArrayList<>();

    /**
     * Builds the request from the current page with a fixed page size of 10. The parameters are
     * signed as a JWT keyed by AppClient.UID with a 600000 ms (ten minute) lifetime and sent as
     * the single requestvalue field.
     */
    private void loadData() {


        //参数实例
        Map<String, String> map = new HashMap<>();
        JSONObject obj = new JSONObject();
        obj.put("page", page);
        obj.put("count", 10);
        obj.put("a_t", 1);
        obj.put("oorganid", AppClient.OORGANID);//组织
        obj.put("appcustomeruuid", AppClient.APPUUID);//个人
        String jwt = JWTUtil.createJWT(AppClient.UID, obj.toJSONString(), 600000L, null);//生成jwt
        map.put("requestvalue", jwt);

        // The request runs on the io scheduler and the callback on the main thread, which the
        // adapter and refresh layout calls inside it need.
        mCompositeSubscription.add(AppClient.getApiService().mySpecialClass(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new SubscriberCallBack<List<JSONObject>>() {
                    @Override
                    protected void onSuccess(List<JSONObject> list) {

                        //将集合 清空
                        if (page == 1 && specialClasslist.size() > 0) {
                            specialClasslist.clear();
                            adapter.notifyDataSetChanged();
                        }
                        if (list != null){

                            //转换为ThematicClass对象
                            List<ThematicClass> thematicClasslist = new ArrayList<>();

                            for (int i =0;i<list.size();i++){

                                // Each element is serialized back to JSON text and parsed into a
                                // ThematicClass, and issq is set to 0 on every parsed class.
                                ThematicClass specialClass = JSONObject.parseObject(list.get(i).toJSONString(),ThematicClass.class);
                                specialClass.setIssq(0);
                                thematicClasslist.add(specialClass);
                            }
                            specialClasslist.addAll(thematicClasslist);
                            adapter.notifyDataSetChanged();
                        }

                        // finishRefresh only closes the pull-to-refresh indicator, which only a
                        // page 1 load has opened.
                        if (page==1) {
                            refreshLayout.finishRefresh();
                        }
                        // A null or short page is taken as the last one, and load-more is switched
                        // off; a full page switches it on again.
                        if (list == null || list.size()<10){
                            refreshLayout.finishLoadMore();
                            refreshLayout.setEnableLoadMore(false);
                        } else {
                            refreshLayout.finishLoadMore();
                            refreshLayout.setEnableLoadMore(true);
                        }
                    }
                }));

    }
    
    public static BaseFragment newInstance(){return new MyTCFragment();}


    @Override
    protected boolean handlerBackPress() {
        return false;
    }


    //定义 Adapter
    public class SpecialClassListAdapter extends RecyclerView.Adapter<SpecialClassListAdapter.SpecialClassListListItemViewHolder> {
        // 创建新视图（由布局管理器调用）
        @Override
        public SpecialClassListAdapter.SpecialClassListListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 创建新视图
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.thematicclasslist_view, parent, false);

            // The click listener reads viewHolder.id when the click happens, so it follows
            // whichever row the recycled holder is currently bound to, not the row it was created
            // for.
            MyTCFragment.SpecialClassListAdapter.SpecialClassListListItemViewHolder viewHolder = new MyTCFragment.SpecialClassListAdapter.SpecialClassListListItemViewHolder(v);
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //参数实例
                    Map<String, String> map = new HashMap<>();
                    JSONObject obj = new JSONObject();
                    obj.put("appcustomeruuid", AppClient.APPUUID);//个人
                    obj.put("tid", viewHolder.id);//专题班id
                    obj.put("a_t", 1);
                    String jwt = JWTUtil.createJWT(AppClient.UID, obj.toJSONString(), 600000L, null);//生成jwt
                    map.put("requestvalue", jwt);

                    // The detail request is signed the same way as the list request and carries
                    // the tapped class's id as tid.
                    mCompositeSubscription.add(AppClient.getApiService().appthematicClassdetail(map)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new SubscriberCallBack<JSONObject>() {
                                @Override
                                protected void onSuccess(JSONObject object) {

                                    JSONObject obj = object.getJSONObject("thematicclasslist");
                                    ThematicClass thematicClass = obj.getJSONObject("thematicClass").toJavaObject(ThematicClass.class);
                                    String url = "";
                                    // The template url from the detail decides the screen: a
                                    // non-empty value other than "index" (compared ignoring case)
                                    // opens a web view, and anything else opens the native detail
                                    // screen.
                                    if (!TextUtils.isEmpty(thematicClass.getApptemplateurl())){
                                        url = thematicClass.getApptemplateurl();
                                    }
                                    if (!TextUtils.isEmpty(url) && !"index".equalsIgnoreCase(url)) {
                                        // The current time in milliseconds is appended as the t
                                        // query parameter, so each opening requests a distinct
                                        // url.
                                        WebViewFragment fragment = WebViewFragment.newInstance(url + "?t" + "=" + System.currentTimeMillis(), true);
                                        startFragment(fragment);
                                    }else{
                                        Bundle bunle = new Bundle();
                                        bunle.putString("id",viewHolder.id);
                                        //将专题班中各个课程的类别存入本地
                                        loadCourseSeq(viewHolder.id);
                                        startFragment(ThematicClassDetailFragment.newInstance(bunle));
                                    }

                                }
                            }));
                }
            });
            return viewHolder;

        }

        //将专题班中各个课程归类入本地
        private void loadCourseSeq(String tid){

            new Thread(new Runnable() {
                @Override
                public void run() {

                    OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                            .connectTimeout(120, TimeUnit.SECONDS)
                            .readTimeout(120, TimeUnit.SECONDS)
                            .writeTimeout(120, TimeUnit.SECONDS)
                            .build();
                    Request request = new Request.Builder()
                            .url("https://www.training-portal.example/resources/fileinfos/thematicclass/" + tid + ".json")
                            .get()
                            .build();
                    try {
                        Response response = client.newCall(request).execute();
                        // Only a 200 response is parsed; any other code leaves the stored
                        // categories as they were, and an IOException is printed and dropped.
                        if (response!=null && response.code()==200) {
                            String result = response.body().string();
                            JSONObject object = JSONObject.parseObject(result);
                            JSONArray array = object.getJSONArray("coursesVal");
                            for (int i=0;i<array.size();i++){
                                String name = array.getJSONObject(i).getString("name");//课程类别
                                JSONArray sequenceArra = array.getJSONObject(i).getJSONArray("courseids");
                                for (int j=0;j<sequenceArra.size();j++){
                                    String sequence = sequenceArra.getString(j);
                                    //将课程对应的类别保存入sp
                                    SharedSpaces.get().put(sequence,name);
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // 将数据与界面进行绑定的操作
        @Override
        public void onBindViewHolder(MyTCFragment.SpecialClassListAdapter.SpecialClassListListItemViewHolder holder, int position) {

            // Binds one class: title, id and business type go to the holder, and start date, quota
            // and signup count go to the text views.
            ThematicClass specialclass = specialClasslist.get(position);

            holder.tcname.setText(specialclass.getTitle());
            holder.id = specialclass.getId();
            String satrtTime = "";
            // The start time is cut to its first 10 characters only when it is longer than 10, so
            // a 16-character value keeps characters 0 to 9 and a value of 10 or fewer shows as
            // empty.
            if (specialclass.getStartTime()!=null && specialclass.getStartTime().length()>10){
                satrtTime = specialclass.getStartTime().substring(0,10);
            }
            String endTime = "";
            // An end time longer than one character keeps at most its first 10 characters, so a
            // shorter value is shown whole.
            if (specialclass.getEndTime()!=null && specialclass.getEndTime().length()>1){
                endTime = specialclass.getEndTime().substring(0,Math.min(10,specialclass.getEndTime().length()));
            }
            holder.tcdate.setText("培训时间:" + satrtTime + " 至 " + endTime);
            // Splitting the trimmed start on "-" gives the year and month fields; neither is set
            // when the start text is empty.
            String[] dates = satrtTime.split("-");
            if (dates!=null && !"".equals(satrtTime)) {
                holder.year.setText(dates[0]);
                holder.mon.setText(dates[1]);
            }
            int limit = specialclass.getQuotaum();
            String limitName = "";
            // A quota of -1 is shown as unlimited; any other value is shown as a count of people.
            if (limit == -1){
                limitName = "不限制";
            }else {
                limitName = String.valueOf(limit) + "人";
            }
            holder.tclimit.setText("班级名额:"+limitName);
            // A null signup count is shown as a note that no one has signed up yet rather than as
            // a number.
            if (specialclass.getPeoplenum()==null){
                holder.tcnum.setText("报名人数:暂无人员报名");
            }else {
                holder.tcnum.setText("报名人数:" + specialclass.getPeoplenum() + "人");
            }
            //业务类型id
            holder.specialtype = specialclass.getSpecialtype();
        }

        @Override
        public int getItemViewType(int position) {

                return position;

        }

        // 返回数据的总个数
        @Override
        public int getItemCount() {
            // The item count follows specialClasslist directly, so it changes as soon as that list
            // is cleared or extended.
            return specialClasslist.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        //自定义ViewHolder，持有每个Item的的所有界面元素
        public class SpecialClassListListItemViewHolder extends RecyclerView.ViewHolder {

            /**
             * id and specialtype are rewritten in onBindViewHolder each time the holder is reused
             * for another row.
             */
            String id;//专题班id
            String specialtype;//专题班业务类型id

            /**
             * The whole row view, which serves as the click target set up in onCreateViewHolder.
             */
            View selfview;

            TextView tcname;//专题班名称
            TextView year;//开班年份
            TextView mon;//开班月份

            TextView tcdate;//专题班培训时间
            TextView tclimit;//专题班名额
            TextView tcnum;//专题班报名人数

            public SpecialClassListListItemViewHolder(View v) {
                super(v);
                selfview = v;
                //和布局文件进行绑定
                tcname = v.findViewById(R.id.tcname);
                year = v.findViewById(R.id.year);
                mon = v.findViewById(R.id.mon);

                tcdate = v.findViewById(R.id.tcdate);
                tclimit = v.findViewById(R.id.tclimit);
                tcnum = v.findViewById(R.id.tcnum);

            }
        }

    }
}
