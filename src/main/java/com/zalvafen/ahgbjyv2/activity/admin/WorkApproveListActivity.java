/*
 * Shows a paged list of work items awaiting approval and opens one for approval when a row is
 * tapped. onCreate sets up the top bar, requests the first page, then installs the adapter and the
 * refresh and load-more listeners, which adjust the shared page counter before calling loadData.
 * loadData sends the page inside a JWT to adminworklist, whose response is already a list of rows.
 * The main-thread callback replaces notices on page 1 or appends on later pages. PostListAdapter
 * renders each row and, on a tap, starts ApproveWorkActivity with its id and closes this list.
 */
package com.zalvafen.ahgbjyv2.activity.admin;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zalvafen.ahgbjyv2.R;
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

public class WorkApproveListActivity extends QMUIActivity {

    QMUITopBar mTopBar;
    RefreshLayout refreshLayout;
    RecyclerView recyclerView;

    /**
     * Created in onCreate after the first loadData call. Callbacks are posted to the main thread,
     * so they run only after onCreate has set this.
     */
    private PostListAdapter adapter=null;
    /**
     * Collects the subscription of each request made by loadData.
     */
    private CompositeSubscription mCompositeSubscription=new CompositeSubscription();
    /**
     * One-based page number sent as pagenum. It is reset to 1 on refresh, incremented before
     * load-more and rolled back by onError when a later page fails.
     */
    int page=1;


    /**
     * Rows shown by the adapter, filled by loadData's callback. The first page replaces them;
     * later pages append.
     */
    private List<JSONObject> notices=new ArrayList<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_approve_list);
        mTopBar=findViewById(R.id.topbar);
        refreshLayout=findViewById(R.id.refreshLayout);
        recyclerView=findViewById(R.id.recyclerView);

        initTopBar();
        // The first request goes out before the adapter exists; its result can only be handled
        // after onCreate returns.
        loadData();

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter=new PostListAdapter();
        recyclerView.setAdapter(adapter);

        // Extra pages are fetched only on an explicit pull-up.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A refresh always asks for page 1, so onSuccess swaps the whole list.
                page=1;
                loadData();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Incremented before loading so the request carries the next page; onError
                // decrements it if that request fails.
                page++;
                loadData();
            }
        });
    }

    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkApproveListActivity.this.finish();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * Sends the request for the current page on the io scheduler and handles the reply on the main
     * thread, branching on page as it stands when the reply arrives.
     */
    public void loadData() {

        Map<String,String> map=new HashMap<>();
        // Payload fields are the app id, page number, a page size of 10 (matched by the size check
        // in onSuccess) and a_t set to 1.
        JSONObject object=new JSONObject();
        object.put("appcustomeruuid",AppClient.APPUUID);
        object.put("pagenum",page);
        object.put("pagesize", 10);
        object.put("a_t",1);

        // The payload is signed into a JWT with AppClient.UID and sent as requestvalue.
        String jwt = JWTUtil.createJWT(AppClient.UID,object.toJSONString(),600000L,null);
        map.put("requestvalue",jwt);

        mCompositeSubscription.add(AppClient.getApiService().adminworklist(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<JSONObject>>() {

                    @Override
                    protected void onError() {
                        super.onError();
                        // On failure, page 1 just stops the refresh animation. A later page steps
                        // page back, so a failed page 4 leaves page at 3 and the next pull-up
                        // retries 4.
                        if(page==1){
                            refreshLayout.finishRefresh();
                        }else{
                            page--;
                            refreshLayout.finishLoadMore();
                        }
                    }

                    @Override
                    protected void onSuccess(List<JSONObject> array) {
                        if(adapter==null){
                            notices.addAll(array);
                            adapter.notifyDataSetChanged();
                        }
                        // The first page replaces all rows and turns load-more back on in case a
                        // short page had disabled it.
                        if(page==1){
                            notices.clear();
                            notices.addAll(array);
                            adapter.notifyDataSetChanged();
                            refreshLayout.finishRefresh();
                            refreshLayout.setEnableLoadMore(true);
                        }else{
                            // a short page means there is nothing more to load
                            if(array.size()<10){
                                // A short page, for example 4 rows on page 2, is appended and
                                // load-more is disabled. An empty reply after an exact multiple of
                                // 10 rows also ends here.
                                notices.addAll(array);
                                refreshLayout.finishLoadMore();
                                adapter.notifyDataSetChanged();

                                Toast.makeText(WorkApproveListActivity.this,"已显示所有信息",Toast.LENGTH_LONG).show();
                                refreshLayout.setEnableLoadMore(false);
                            }else {
                                // A full page of 10 leaves load-more on.
                                notices.addAll(array);
                                adapter.notifyDataSetChanged();
                                refreshLayout.finishLoadMore();
                            }
                        }
                    }
                })
        );

    }

    /**
     * Adapter reading the activity's notices list by position.
     */
    public class PostListAdapter extends RecyclerView.Adapter<PostListAdapter.ListItemViewHolder>{

        @Override
        public long getItemId(int i) {
            // Ids equal positions.
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position as the view type gives each row its own holder pool, so
            // holders are never shared between positions.
            return position;
        }

        @Override
        public PostListAdapter.ListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int i) {
            LayoutInflater inflater= LayoutInflater.from(parent.getContext());
            ListItemViewHolder viewHolder;
            View view=inflater.inflate(R.layout.approve_item,parent,false);
            viewHolder=new ListItemViewHolder(view);
            // The click reads viewHolder.id when tapped, which is the id from the holder's latest
            // bind.
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent postActivity=new Intent(WorkApproveListActivity.this, ApproveWorkActivity.class);
                    postActivity.putExtra("id",viewHolder.id);
                    startActivity(postActivity);
                    // This list is finished after ApproveWorkActivity starts, so back navigation
                    // skips it.
                    WorkApproveListActivity.this.finish();
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ListItemViewHolder holder, final int i) {
            JSONObject object;
            object= notices.get(i);
            // The title is the worker name behind a fixed label prefix.
            holder.title.setText("学员:"+object.getString("workUserName"));
            // The content is HTML, parsed with the flags overload from API 24 and the
            // single-argument form below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.content.setText(Html.fromHtml(object.getString("content"), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.content.setText(Html.fromHtml(object.getString("content")));
            }
            holder.msgdate.setText(object.getString("createdt"));
            // The identifier is shown behind a fixed label prefix in the senduser view.
            holder.senduser.setText("工单编号:"+object.getString("identifier"));
            // Kept on the holder for the click listener.
            holder.id=object.getString("id");

        }

        @Override
        public int getItemCount() {
            return notices.size();
        }

        public class ListItemViewHolder extends RecyclerView.ViewHolder{

            TextView senduser;
            TextView title;
            TextView content;
            TextView msgdate;
            View selfview;
            /**
             * Id of the row last bound, sent as the id extra on tap.
             */
            String id;

            public ListItemViewHolder(View itemView) {
                super(itemView);
                senduser=itemView.findViewById(R.id.senduser);
                title=itemView.findViewById(R.id.title);
                content=itemView.findViewById(R.id.content);
                msgdate=itemView.findViewById(R.id.msgdate);
                selfview=itemView;
            }
        }
    }
}
