/*
 * Shows one feedback work order, with its status, content, creation time and parameters in header
 * fields and its follow-up entries as a list. The work order id arrives through newInstance under
 * "workid". onCreateView reads that id, binds the views and calls loadData, which posts a
 * JWT-signed request to the work detail endpoint. On the main thread, the response's
 * data.workOrder fills the header, and each element of data.workOrderDetail is appended to
 * notices, which the adapter shows as value and createdt text.
 */
package com.zalvafen.ahgbjyv2.fragment.personal;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class FeedBackDetailFragment extends BaseFragment {
    QMUITopBar mTopBar;
    RecyclerView recyclerView;
    /**
     * Read from the arguments in onCreateView and sent as the request's workid.
     */
    private String workid=null;
    FeedDealListAdapter adapter=null;
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    /**
     * Detail entries from the response, appended in the order of the workOrderDetail array.
     */
    private List<JSONObject> notices=new ArrayList<>();
    TextView params;
    TextView handleuser;
    TextView status;
    TextView content;
    TextView ctdt;
    TextView qtype;

    public static FeedBackDetailFragment newInstance(String workid){
        FeedBackDetailFragment fragment = new FeedBackDetailFragment();
        Bundle bundle=new Bundle();
        bundle.putString("workid",workid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }
   private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedBackDetailFragment.this.popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);

    }
    @Override
    protected View onCreateView() {
        // Must run before loadData, which copies workid into the request payload.
        workid = getArguments().getString("workid");
        View root =  LayoutInflater.from(getContext()).inflate(R.layout.fragment_feedback_detail, null);
        mTopBar = root.findViewById(R.id.topbar);
        recyclerView=root.findViewById(R.id.recyclerView);
        params=root.findViewById(R.id.params);
        handleuser=root.findViewById(R.id.feedimg);
        status=root.findViewById(R.id.zt);
        content=root.findViewById(R.id.content);
        ctdt=root.findViewById(R.id.ctdt);
        qtype=root.findViewById(R.id.msgdate);
        handleuser=root.findViewById(R.id.handleuser);
        initTopBar();
        loadData();
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter=new FeedDealListAdapter();
        recyclerView.setAdapter(adapter);

        return root;
    }
    public class FeedDealListAdapter extends RecyclerView.Adapter<FeedDealListAdapter.ListItemViewHolder> {
        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feedbackdetaillist_view, parent, false);
            final FeedDealListAdapter.ListItemViewHolder viewHolder = new FeedDealListAdapter.ListItemViewHolder(view);
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ListItemViewHolder holder, int position) {
            JSONObject notice = notices.get(position);
            // Each entry's "value" field becomes the row title and its "createdt" field becomes
            // the date text.
            holder.title.setText(notice.getString("value"));
            holder.nt.setText(notice.getString("createdt"));
        }

        @Override
        public int getItemCount() {
            return notices.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ListItemViewHolder extends RecyclerView.ViewHolder {
            View selfview;
            TextView title;
            TextView nt;
            String id;

            public ListItemViewHolder(View itemView) {
                super(itemView);
                selfview=itemView;
                title=itemView.findViewById(R.id.notice_title);
               nt=itemView.findViewById(R.id.notice_date);

            }

        }
    }
    /**
     * Builds a payload of the app uuid, a_t 1 and workid, signs it into a JWT for AppClient.UID,
     * and sends it under "requestvalue". The result is handled on the main thread.
     */
    public void loadData() {
        Map<String, String> jsmp = new HashMap<>();
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("appcustomeruuid", AppClient.APPUUID);
        jsonObject.put("a_t",1);
        jsonObject.put("workid",workid);
        String jwt = JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 600*1000, null);
        jsmp.put("requestvalue", jwt);
        mCompositeSubscription.add(AppClient.getApiService().workdetail(jsmp)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        // Header fields are filled only when the response has a data object that
                        // contains workOrder. Otherwise they keep whatever text the layout gives
                        // them.
                        if(jsonObject!=null&&jsonObject.getJSONObject("data")!=null&&jsonObject.getJSONObject("data").containsKey("workOrder")){
                            // A workstatus of 3 shows the completed label, and any other value
                            // shows the in-progress label. The value must be present, because the
                            // Integer is unboxed for the comparison.
                            if(  jsonObject.getJSONObject("data").getJSONObject("workOrder").getInteger("workstatus")==3){
                                status.setText("已完成");
                            }else{
                                status.setText("处理中");
                            }
                            content.setText( jsonObject.getJSONObject("data").getJSONObject("workOrder").getString("content"));
                            ctdt.setText( jsonObject.getJSONObject("data").getJSONObject("workOrder").getString("createdt"));
                            if( jsonObject.getJSONObject("data").getJSONObject("workOrder").containsKey("handleUserName")){

                            }
                            params.setText( jsonObject.getJSONObject("data").getJSONObject("workOrder").getString("parameter"));
                        }

                        // Ensures the notify call below has a non-null adapter to act on.
                        if (adapter == null) {
                            adapter=new FeedDealListAdapter();
                        }
                        // Null-safe lookup: if the response or its data object is missing, this
                        // yields null and the loop below adds nothing.
                        JSONArray array=jsonObject==null||jsonObject.getJSONObject("data")==null?null:jsonObject.getJSONObject("data").getJSONArray("workOrderDetail");
                        // The loop condition checks array for null on every pass, so a null array
                        // ends the loop at once. For example, 3 detail entries append 3 rows.
                        for(int i=0;array!=null&&i<array.size();i++){
                            JSONObject jo=array.getJSONObject(i);
                            notices.add(jo);
                        }
                        // Refreshes the whole list after all entries have been appended.
                        adapter.notifyDataSetChanged();

                    }
                }));

    }

}
