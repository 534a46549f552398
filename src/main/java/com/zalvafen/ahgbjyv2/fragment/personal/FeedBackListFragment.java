/*
 * Shows the user's submitted feedback as a paged list with pull-to-refresh and manual load-more,
 * and opens a detail page when a row is tapped. loadData packs the customer uuid, page number, a
 * page size of 10 and two filter values into a JSON object, signs it into a JWT sent as the single
 * "requestvalue" field, and calls worklist on the IO thread with the result delivered on the main
 * thread. The shared page counter and notices list tie the refresh and load-more listeners,
 * onResume and the adapter together: page 1 replaces the list and later pages append to it. Each
 * request's subscription is kept in a CompositeSubscription that is unsubscribed in onDestroy.
 */
package com.zalvafen.ahgbjyv2.fragment.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.FeedBackActivity;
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

/**
 * 意见反馈列表
 */
public class FeedBackListFragment extends BaseFragment {


    QMUITopBar mTopBar;

    RefreshLayout refreshLayout;//刷新

    private FeedBackListAdapter adapter = null;

    RecyclerView recyclerView;

    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    /**
     * Sent as "pagenum"; set back to 1 by pull-to-refresh and onResume, and raised by one on each
     * load-more before the request goes out.
     */
    int page = 1;

    /**
     * Backing list the adapter reads; each element is one feedback record whose keys workstatus,
     * content, createdt and id are read in onBindViewHolder.
     */
    private List<JSONObject> notices = new ArrayList<>();

    @Override
    protected View onCreateView() {

        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_help, null);

        mTopBar = (QMUITopBar) rootView.findViewById(R.id.topbar);
        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refreshLayout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);


        initTopBar();
        // The request is issued before the adapter is assigned, but its result arrives later
        // through the main-thread scheduler, after this method has returned and the adapter is
        // set.
        loadData();


        recyclerView.setHasFixedSize(true);//提高效率
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FeedBackListAdapter();
        recyclerView.setAdapter(adapter);

        // With auto load-more off, the next page is fetched only when the user pulls up past the
        // end of the list.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                page = 1;
                loadData();

            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Incrementing before loadData makes the request ask for the next page, and the
                // response then takes the append branch because page is no longer 1.
                page++;

                loadData();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // mTopBar is set only in onCreateView, so the reload runs only once views exist; coming
        // back from FeedBackActivity therefore shows page 1 again.
        if (mTopBar != null) {
            page = 1;
            loadData();
        }
        super.onResume();
    }


    private void initTopBar() {

        // The right-hand button opens FeedBackActivity to submit a new report.
        mTopBar.addRightTextButton("报告问题", 123).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(getContext(), FeedBackActivity.class));




            }
        });


        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();

            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing drops any request still in flight, so its onSuccess does not run against
        // the views after the fragment is destroyed.
        mCompositeSubscription.unsubscribe();
    }


    /**
     * The given Bundle is passed through as the fragment's arguments unchanged.
     */
    public static BaseFragment newInstance(Bundle argument) {
        FeedBackListFragment fragment = new FeedBackListFragment();
        fragment.setArguments(argument);
        return fragment;
    }

    public FeedBackListFragment() {
    }


    public void loadData() {


        String requestvalue;
        Map<String, String> parametersjv = new HashMap<>();
        JSONObject paramsValue = new JSONObject();


        paramsValue.put("appcustomeruuid", AppClient.APPUUID);

        paramsValue.put("pagenum", page);
        // The page size of 10 must match the size checks in onSuccess, which treat a shorter page
        // as the last one.
        paramsValue.put("count", 10);
        paramsValue.put("a_t", 1);
        paramsValue.put("type", -1);

        // The request JSON is signed into a JWT together with the user id; the returned token is
        // the only value sent to the server.
        requestvalue = JWTUtil.createJWT(AppClient.UID, paramsValue.toJSONString(), 600000L, null);

        parametersjv.put("requestvalue", requestvalue);

        mCompositeSubscription.add(AppClient.getApiService().worklist(parametersjv)    // 初始化ApiService对象
                .subscribeOn(Schedulers.io())                       // 网络请求放在IO线程执行
                .observeOn(AndroidSchedulers.mainThread())          // 回调放在主线程执行
                .subscribe(new SubscriberCallBack<List<JSONObject>>() {
                    @Override
                    protected void onSuccess(List<JSONObject> jsonObjects) {
                        if (adapter == null) {

                            notices.addAll(jsonObjects);

                            adapter.notifyDataSetChanged();


                        }

                        // A first page replaces everything and sets load-more from its size: 10
                        // rows keeps load-more on, while 7 rows turns it off because no further
                        // page can follow.
                        if (page == 1) {
                            notices.clear();
                            notices.addAll(jsonObjects);
                            adapter.notifyDataSetChanged();
                            refreshLayout.finishRefresh();
                            if (jsonObjects.size() < 10) {
                                refreshLayout.setEnableLoadMore(false);
                            } else {
                                refreshLayout.setEnableLoadMore(true);
                            }
                        } else {
                            // A short later page is the end of the data: its rows are appended,
                            // the toast is shown and load-more is switched off. For example, a
                            // page 3 with 4 rows grows the list by 4, and only a refresh returning
                            // 10 rows turns load-more back on.
                            if (jsonObjects.size() < 10) {

                                notices.addAll(jsonObjects);

                                refreshLayout.finishLoadMore();
                                adapter.notifyDataSetChanged();
                                Toast.makeText(getContext(), "已显示所有帮助", Toast.LENGTH_LONG).show();

                                refreshLayout.setEnableLoadMore(false);
                            } else {
                                notices.addAll(jsonObjects);
                                adapter.notifyDataSetChanged();
                                refreshLayout.finishLoadMore();
                            }
                        }


                    }
                })
        );


    }

    public class FeedBackListAdapter extends RecyclerView.Adapter<FeedBackListAdapter.ListItemViewHolder> {


        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.feedlistitem_view, parent, false);


            final ListItemViewHolder viewHolder = new ListItemViewHolder(view);

            // The listener is attached once per holder and reads viewHolder.id at click time, so
            // after recycling it opens whichever record the holder is currently bound to.
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseFragment detailfragment = FeedBackDetailFragment.newInstance(viewHolder.id);


                    startFragment(detailfragment);
                }
            });

            return viewHolder;
        }


        @Override
        public void onBindViewHolder(ListItemViewHolder holder, int position) {

            JSONObject data = notices.get(position);

            int feedstatus = data.getInteger("workstatus");

            // A workstatus of 3 shows the yjs icon; every other value shows the jxz icon.
            if (feedstatus==3){
                holder.feedimg.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.yjs));
            }else{
                holder.feedimg.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.jxz));
            }
            holder.content.setText(data.getString("content"));

            holder.msgdate.setText(data.getString("createdt"));

            // Kept on the holder so the row's click listener can pass it to
            // FeedBackDetailFragment.newInstance.
            holder.id = data.getString("id");
        }

        @Override
        public int getItemCount() {
            return notices.size();
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the stable id.
            return position;
        }

        public class ListItemViewHolder extends RecyclerView.ViewHolder {

            TextView content;
            TextView msgdate;
            ImageView feedimg;


            View selfview;

            String id;

            public ListItemViewHolder(View itemView) {
                super(itemView);

                feedimg = (ImageView) itemView.findViewById(R.id.feedimg);
                content = (TextView) itemView.findViewById(R.id.content);
                msgdate = (TextView) itemView.findViewById(R.id.msgdate);


                selfview = itemView;
            }


        }
    }
}
