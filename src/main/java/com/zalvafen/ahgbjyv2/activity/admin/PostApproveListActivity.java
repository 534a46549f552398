/*
 * Shows a paged list of posts awaiting approval and opens one for approval when a row is tapped.
 * onCreate wires the top bar, starts the first request, then installs the adapter and the refresh
 * and load-more listeners; both listeners change the shared page counter and call loadData.
 * loadData sends the page number and a page size of 10 inside a JWT. Its main-thread callback
 * either replaces the notices list (page 1) or appends to it, then tells the refresh layout the
 * request has ended. PostListAdapter renders notices and, on a tap, starts ApprovePostActivity
 * with the item id and closes this list.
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

import com.alibaba.fastjson.JSONArray;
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

public class PostApproveListActivity extends QMUIActivity {


    QMUITopBar mTopBar;
    RefreshLayout refreshLayout;
    RecyclerView recyclerView;

    /**
     * Created in onCreate after the first loadData call. Request results are delivered on the main
     * thread, so they cannot arrive before onCreate returns and the adapter exists.
     */
    private PostListAdapter adapter=null;
    /**
     * Collects the subscription of every request started by loadData.
     */
    private CompositeSubscription mCompositeSubscription=new CompositeSubscription();
    /**
     * One-based page number sent as pagenum. Refresh sets it to 1, load-more increments it before
     * the request, and onError decrements it again if a later page fails.
     */
    int page=1;


    /**
     * Backing list shared by loadData, which fills it, and the adapter, which reads it by
     * position. Page 1 replaces its contents; later pages append.
     */
    private List<JSONObject> notices=new ArrayList<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_approve);
        mTopBar=findViewById(R.id.topbar);
        refreshLayout=findViewById(R.id.refreshLayout);
        recyclerView=findViewById(R.id.recyclerView);

        initTopBar();
        // Starts the first page request before the list is set up; the callback still finds the
        // adapter because it runs on the main thread after onCreate finishes.
        loadData();

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter=new PostListAdapter();
        recyclerView.setAdapter(adapter);

        // Load-more runs only when the user pulls up, so each extra page is an explicit request.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Refresh always restarts from the first page, which makes onSuccess clear the
                // list instead of appending.
                page=1;
                loadData();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Advanced before the request so loadData sends the next page number; onError
                // undoes this if the request fails.
                page++;
                loadData();
            }
        });
    }

    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostApproveListActivity.this.finish();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * Builds the request for the current page and subscribes to it, with network work on the io
     * scheduler and callbacks on the main thread. The branch taken in onSuccess or onError depends
     * on the value of page when the response arrives.
     */
    public void loadData() {

        Map<String,String> map=new HashMap<>();
        // Request fields are the app id, the page number, a fixed page size of 10 (also the
        // threshold checked in onSuccess) and a_t set to 1.
        JSONObject object=new JSONObject();
        object.put("appcustomeruuid",AppClient.APPUUID);
        object.put("pagenum",page);
        object.put("pagesize", 10);
        object.put("a_t",1);

        // The payload is carried inside a JWT built with AppClient.UID and sent as the single
        // requestvalue field.
        String jwt = JWTUtil.createJWT(AppClient.UID,object.toJSONString(),600000L,null);
        map.put("requestvalue",jwt);

        mCompositeSubscription.add(AppClient.getApiService().listApprovalPost(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {

                    @Override
                    protected void onError() {
                        super.onError();
                        // A failed first page only ends the refresh animation. A failed later page
                        // rolls page back: if page 3 fails, page returns to 2 and the next pull-up
                        // asks for 3 again.
                        if(page==1){
                            refreshLayout.finishRefresh();
                        }else{
                            page--;
                            refreshLayout.finishLoadMore();
                        }
                    }

                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        // Rows are read from the list array of the response object.
                        JSONArray array=jsonObject.getJSONArray("list");
                        if(adapter==null){
                            for (int i=0;i<array.size();i++){
                                notices.add(array.getJSONObject(i));
                            }
                            adapter.notifyDataSetChanged();
                        }
                        // Page 1 replaces the whole list and re-enables load-more, which an
                        // earlier short page may have turned off.
                        if(page==1){
                            notices.clear();
                            for (int i=0;i<array.size();i++){
                                notices.add(array.getJSONObject(i));
                            }
                            adapter.notifyDataSetChanged();
                            refreshLayout.finishRefresh();
                            refreshLayout.setEnableLoadMore(true);
                        }else{
                            // a short page means there is nothing more to load
                            if(array.size()<10){
                                // For example, 7 items on page 3 are appended and load-more is
                                // turned off. If the last full page held exactly 10 items, the
                                // next request returns 0 items and also lands here.
                                for (int i = 0; i<array.size(); i++){
                                    notices.add(array.getJSONObject(i));
                                }
                                refreshLayout.finishLoadMore();
                                adapter.notifyDataSetChanged();

                                Toast.makeText(PostApproveListActivity.this,"已显示所有信息",Toast.LENGTH_LONG).show();
                                refreshLayout.setEnableLoadMore(false);
                            }else {
                                for (int i=0;i<array.size();i++){
                                    notices.add(array.getJSONObject(i));
                                }
                                adapter.notifyDataSetChanged();
                                refreshLayout.finishLoadMore();
                            }
                        }
                    }
                })
        );

    }

    /**
     * Adapter over the activity's notices list; it holds no data of its own.
     */
    public class PostListAdapter extends RecyclerView.Adapter<PostListAdapter.ListItemViewHolder>{

        @Override
        public long getItemId(int i) {
            // Item ids are simply the positions.
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so a holder created for one position is only
            // reused for that same position, and onCreateViewHolder runs for every new position
            // shown.
            return position;
        }

        @Override
        public PostListAdapter.ListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int i) {
            LayoutInflater inflater= LayoutInflater.from(parent.getContext());
            ListItemViewHolder viewHolder;
            View view=inflater.inflate(R.layout.approve_item,parent,false);
            viewHolder=new ListItemViewHolder(view);
            // The listener reads viewHolder.id at click time, so it opens whichever item the
            // holder was last bound to.
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent postActivity=new Intent(PostApproveListActivity.this, ApprovePostActivity.class);
                    postActivity.putExtra("id",viewHolder.id);
                    startActivity(postActivity);
                    // The list closes after launching ApprovePostActivity, so going back from that
                    // screen does not return here.
                    PostApproveListActivity.this.finish();
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ListItemViewHolder holder, final int i) {
            JSONObject object;
            object= notices.get(i);
            holder.title.setText(object.getString("name"));
            // The content field is rendered as HTML. From API 24 the flags overload of
            // Html.fromHtml is used; older versions use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.content.setText(Html.fromHtml(object.getString("content"), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.content.setText(Html.fromHtml(object.getString("content")));
            }
            holder.msgdate.setText(object.getString("createDate"));
            holder.senduser.setText(object.getString("regionname"));
            // Stored for the click listener set in onCreateViewHolder.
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
             * Item id from the last bind, passed as the id extra when the row is tapped.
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
