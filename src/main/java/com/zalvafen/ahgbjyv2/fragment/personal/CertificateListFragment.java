/*
 * Shows the user's certificates as a paged list of images, with pull-to-refresh and manual
 * load-more. loadData builds a JSON request with the current page and a page size of 10, wraps it
 * in a JWT under "requestvalue", and calls the certificate page endpoint on an io thread, handling
 * the result on the main thread. The page field is the shared state: refresh and onResume reset it
 * to 1, load-more increments it, and onSuccess uses it to decide whether to replace notices or
 * append to it. The adapter reads notices by position, and subscriptions are collected in
 * mCompositeSubscription.
 */
package com.zalvafen.ahgbjyv2.fragment.personal;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.squareup.picasso.Picasso;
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

public class CertificateListFragment extends BaseFragment  {

    QMUITopBar mTopBar;
    RecyclerView recyclerView;
    RefreshLayout refreshLayout;
    private FeedBackListAdapter adapter=null;
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
/**
 * Current page, starting at 1. It is changed before each loadData call and read again when the
 * response arrives.
 */
int page=1;
    /**
     * Rows backing the adapter. Page 1 results replace the contents, and later pages are appended.
     */
    private List<JSONObject> notices=new ArrayList<>();
    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.fragment_help, null);
        mTopBar = root.findViewById(R.id.topbar);
        refreshLayout=root.findViewById(R.id.refreshLayout);
        recyclerView=root.findViewById(R.id.recyclerView);
        initTopBar();
        loadData();
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter=new FeedBackListAdapter();
        recyclerView.setAdapter(adapter);
        // Auto load-more is off, so later pages are fetched only through the user's load-more
        // gesture.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Going back to page 1 makes onSuccess replace the list instead of appending to
                // it.
                page=1;
                loadData();
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // The increment happens before the request, so loadData asks for the next page.
                // For example, after page 2 has loaded it requests page 3.
                page++;

                loadData();
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        // mTopBar is set only in onCreateView, so the reload is skipped until the view exists.
        // After that, page 1 is fetched again whenever the fragment resumes.
        if( mTopBar!=null){
            page=1;
            loadData();
        }
        super.onResume();
    }

    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CertificateListFragment.this.popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);

    }
    public static BaseFragment newInstance(Bundle bundle){
        CertificateListFragment fragment = new CertificateListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    protected boolean handlerBackPress() {
        return false;
    }

    public class FeedBackListAdapter extends RecyclerView.Adapter<FeedBackListAdapter.ListItemViewHolder> {
        @Override
        public FeedBackListAdapter.ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.certlistitem_view, parent, false);
            FeedBackListAdapter.ListItemViewHolder viewHolder = new FeedBackListAdapter.ListItemViewHolder(view);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ListItemViewHolder holder, int position) {
          JSONObject notice = notices.get(position);
            // The image address is a fixed resource prefix joined with the record's imgpath field,
            // and Picasso loads it into the row's ImageView.
            Picasso.get().load("http://www.elearning.example/resources"+notice.getString("imgpath")).into(holder.zsurl);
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
            ImageView zsurl;
            String id;

            public ListItemViewHolder(View itemView) {
                super(itemView);
               zsurl=itemView.findViewById(R.id.zsurl);
                selfview=itemView;

            }

        }
    }
    /**
     * Sends one page request. The payload carries the app uuid, the current page, count 10 and a_t
     * 1, and is signed into a JWT for AppClient.UID with 600*1000 as the third argument.
     */
    public void loadData() {
        Map<String, String> jsmp = new HashMap<>();
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("appcustomeruuid", AppClient.APPUUID);
        jsonObject.put("page",page);
        // Page size. onSuccess compares each result against the same 10 to detect the last page.
        jsonObject.put("count",10);
        jsonObject.put("a_t",1);
        String jwt = JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 600*1000, null);
        jsmp.put("requestvalue", jwt);
        mCompositeSubscription.add(AppClient.getApiService().mycertificatepage(jsmp)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<JSONObject>>() {
                    @Override
                    protected void onSuccess(List<JSONObject> data) {

                        if (adapter == null){
                            notices.addAll(data);
                            adapter.notifyDataSetChanged();
                        }
                        // Page 1 replaces the list and ends the refresh animation. Load-more stays
                        // enabled only when a full page of 10 came back.
                        if(page==1){
                            notices.clear();
                            notices.addAll(data);
                            adapter.notifyDataSetChanged();
                            refreshLayout.finishRefresh();
                            if(data.size()<10)
                            {
                                refreshLayout.setEnableLoadMore(false);
                            }
                            else{
                                refreshLayout.setEnableLoadMore(true);
                            }
                        }
                        else if(data.size()<10)
                        {
                            // A short later page marks the end: it is appended, a toast says all
                            // certificates are shown, and load-more is disabled. For example, 23
                            // certificates arrive as pages of 10, 10 and 3, and the third page
                            // ends paging.
                            notices.addAll(data);
                            //数据全部加载完毕
                            refreshLayout.finishLoadMore();
                            adapter.notifyDataSetChanged();
                            Toast.makeText( getContext(),"已显示所有证书",Toast.LENGTH_LONG).show();
                            refreshLayout.setEnableLoadMore(false);
                        }
                        else{
                            // A full later page is appended, and load-more stays available for the
                            // next one.
                            notices.addAll(data);
                            adapter.notifyDataSetChanged();
                            refreshLayout.finishLoadMore();
                        }
                    }

                }));

    }
}
