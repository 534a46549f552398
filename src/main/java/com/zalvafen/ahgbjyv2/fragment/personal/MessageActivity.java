/*
 * Activity that shows the user's messages as a paged list with pull-to-refresh and manual
 * load-more, built the same way as the feedback list: loadData signs a JSON of customer uuid, page
 * and a page size of 10 into a JWT "requestvalue" field and calls listMsg on the IO thread,
 * delivering the result on the main thread. The page counter and notices list are shared by the
 * listeners and the adapter, with page 1 replacing the list and later pages appending to it.
 * Unlike the feedback list, the page number is sent under "page", and the first page always
 * re-enables load-more. The back button closes the activity.
 */
package com.zalvafen.ahgbjyv2.fragment.personal;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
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

public class MessageActivity extends QMUIActivity {

    QMUITopBar mTopBar;

    RefreshLayout refreshLayout;//刷新

    private MsgListAdapter adapter = null;

    RecyclerView recyclerView;

    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    int page = 1;


    /**
     * Message records read by the adapter through the title, content, releaseDate and dictname
     * keys.
     */
    private List<JSONObject> notices = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_help);

        // Makes the status bar translucent so the layout can draw beneath it.
        QMUIStatusBarHelper.translucent(this);

        mTopBar = (QMUITopBar) findViewById(R.id.topbar);

        mTopBar = (QMUITopBar) findViewById(R.id.topbar);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        initTopBar();
        // The response arrives through the main-thread scheduler after onCreate returns, by which
        // time the adapter below has been created and attached.
        loadData();


        recyclerView.setHasFixedSize(true);//提高效率
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MsgListAdapter();
        recyclerView.setAdapter(adapter);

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
                // Advances to the next page before requesting it, so onSuccess takes the append
                // branch.
                page++;

                loadData();
            }
        });

    }

    private void initTopBar() {


        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button closes the activity rather than popping a fragment.
                finish();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    public void loadData() {


        String requestvalue;
        Map<String, String> parametersjv = new HashMap<>();
        JSONObject paramsValue = new JSONObject();


        paramsValue.put("appcustomeruuid", AppClient.APPUUID);

        // The page number is sent under "page" here, not "pagenum" as in the feedback list.
        paramsValue.put("page", page);
        paramsValue.put("count", 10);
        paramsValue.put("a_t", 1);

        // The request JSON is signed into a JWT with the user id, and only the token goes to the
        // server.
        requestvalue = JWTUtil.createJWT(AppClient.UID, paramsValue.toJSONString(), 600000L, null);

        parametersjv.put("requestvalue", requestvalue);

        mCompositeSubscription.add(AppClient.getApiService().listMsg(parametersjv)    // 初始化ApiService对象
                .subscribeOn(Schedulers.io())                       // 网络请求放在IO线程执行
                .observeOn(AndroidSchedulers.mainThread())          // 回调放在主线程执行
                .subscribe(new SubscriberCallBack<List<JSONObject>>() {
                    @Override
                    protected void onSuccess(List<JSONObject> jsonObjects) {
                        if (adapter == null) {

                            notices.addAll(jsonObjects);

                            adapter.notifyDataSetChanged();


                        }

                        // Load-more is turned on after every first page whatever its size, so the
                        // end of the data is found only when a later page comes back short. For
                        // example, a first page of 6 rows leaves load-more on; pulling up asks for
                        // page 2, and if that returns 0 rows the toast appears and load-more is
                        // disabled.
                        if (page == 1) {
                            notices.clear();
                            notices.addAll(jsonObjects);
                            adapter.notifyDataSetChanged();
                            refreshLayout.finishRefresh();
                            refreshLayout.setEnableLoadMore(true);
                        } else {
                            // A later page with fewer than 10 rows is treated as the last one: it
                            // is appended, the toast is shown and load-more is disabled until a
                            // refresh re-enables it.
                            if (jsonObjects.size() < 10) {

                                notices.addAll(jsonObjects);

                                refreshLayout.finishLoadMore();
                                adapter.notifyDataSetChanged();
                                Toast.makeText(MessageActivity.this, "已显示所有帮助", Toast.LENGTH_LONG).show();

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

    public class MsgListAdapter extends RecyclerView.Adapter<MsgListAdapter.ListItemViewHolder> {


        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.msglistitem_view, parent, false);


            final ListItemViewHolder viewHolder = new ListItemViewHolder(view);

            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            return viewHolder;
        }


        @Override
        public void onBindViewHolder(ListItemViewHolder holder, int position) {
            JSONObject data = notices.get(position);

            // Each row shows title, content, release date and sender name, taken from the record's
            // title, content, releaseDate and dictname keys.
            holder.title.setText(data.getString("title"));

            holder.content.setText(data.getString("content"));

            holder.msgdate.setText(data.getString("releaseDate"));

            holder.senduser.setText(data.getString("dictname"));

        }

        @Override
        public int getItemCount() {
            return notices.size();
        }

        @Override
        public long getItemId(int position) {
            return position;

        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets its own view type, so RecyclerView reuses a recycled holder only
            // for the same position and otherwise inflates a new row.
            return position;
        }

        public class ListItemViewHolder extends RecyclerView.ViewHolder {

            TextView senduser;
            TextView title;
            TextView content;
            TextView msgdate;

            String url;


            View selfview;

            public ListItemViewHolder(View itemView) {
                super(itemView);

                senduser = (TextView) itemView.findViewById(R.id.senduser);
                title = (TextView) itemView.findViewById(R.id.title);
                content = (TextView) itemView.findViewById(R.id.content);
                msgdate = (TextView) itemView.findViewById(R.id.msgdate);


                selfview = itemView;
            }


        }
    }
}
