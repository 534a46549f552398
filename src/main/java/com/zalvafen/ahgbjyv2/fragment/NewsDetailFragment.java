/*
 * Shows one of three paged feeds, chosen by the "type" argument that newInstance stores. getAction
 * builds the request for the current page: a JWT-wrapped form body for type 0, and plain page and
 * size parameters otherwise. loadData subscribes to that request and then either replaces or
 * extends the shared notices list that NoticeListAdapter reads. Refresh sets page back to 1,
 * load-more increments it, and an error or failure undoes the increment. Tapping a row opens its
 * detail URL in a WebViewFragment.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.model.Notice;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class NewsDetailFragment extends BaseFragment {
    /**
     * Each NewsDetailFragment instance keeps its own list, so feeds shown at once stay apart.
     */
    private List<Notice> notices = new ArrayList<>();
    RecyclerView recyclerView;
    RefreshLayout refreshLayout;
    /**
     * One-based page number read by getAction when it builds each request.
     */
    int page = 1;
    NoticeListAdapter adapter = null;
    /**
     * Holds the feed requests so onDestroy can end them together.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    QMUITipDialog loading = null;

    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_notice_news, null);
        //0 公告 1 动态 其他 文章
        final int type = getArguments().getInt("type");
        recyclerView = view.findViewById(R.id.recyclerView);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // notices is not cleared here, because the page 1 branch of onSuccess replaces the
                // whole list.
                page = 1;
                loadData(type);
            }
        });
        adapter = new NoticeListAdapter();
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                page++;
                loadData(type);
            }
        });
        loadData(type);
        return view;
    }

    public static BaseFragment newInstance(int index) {
        NewsDetailFragment fragment = new NewsDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Type 0 requests 15 items per page and the other types request 10, yet onSuccess treats any
     * page under 10 as the last. For example, 12 notices on a later page keep load-more enabled.
     */
    private Observable getAction(int type) {
        Observable observable;
        if (type == 0) {
            Map<String, String> body = new HashMap<>();
            JSONObject json = new JSONObject();
            json.put("page", page);
            json.put("count", 15);
            json.put("appcustomeruuid", AppClient.APPUUID);
            String token = JWTUtil.createJWT(AppClient.UID, json.toJSONString(), 10 * 60 * 1000, null);
            body.put("requestvalue", token);
            observable = AppClient.getApiService().getNotice(body);
        } else {
            if (type == 1) {
                // The dynamic and article lists send page and size as plain arguments, with no
                // token.
                observable = AppClient.getApiService().dynamicList(page, 10);
            } else {
                observable = AppClient.getApiService().articlelist(page, 10);
            }
        }
        return observable;
    }

    private void loadData(int type) {
        if (loading == null) {
            loading = new QMUITipDialog.Builder(getContext())
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord("正在加载...")
                    .create();
        }
        loading.show();

        mCompositeSubscription.add(getAction(type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<Notice>>() {
                    @Override
                    protected void onSuccess(List<Notice> data) {
                        loading.dismiss();
                        // Page 1 replaces the list and always turns load-more back on. Even a
                        // first page of 3 items keeps it on, so the end is only detected on a
                        // later page.
                        if (page == 1) {
                            notices.clear();
                            notices.addAll(data);
                            adapter.notifyDataSetChanged();
                            refreshLayout.finishRefresh();
                            refreshLayout.setEnableLoadMore(true);
                        } else if (data.size() < 10) {
                            Toast.makeText(getContext(), "已显示所有公告", Toast.LENGTH_LONG).show();
                            notices.addAll(data);
                            adapter.notifyDataSetChanged();
                            refreshLayout.setEnableLoadMore(false);
                            refreshLayout.finishLoadMore();
                        } else {
                            notices.addAll(data);
                            adapter.notifyDataSetChanged();
                            refreshLayout.finishLoadMore();
                        }
                    }

                    @Override
                    protected void onError() {
                        super.onError();
                        loading.dismiss();
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        // Rolling back the increment makes the next load-more request the same
                        // page again. During a refresh, page is already 1 and stays there.
                        if (page > 1) page--;
                    }

                    @Override
                    protected void onFailure(ResultResponse response) {
                        super.onFailure(response);
                        // A failure response goes through onError as well, so the dialog and both
                        // spinners are cleaned up the same way for both outcomes.
                        onError();
                    }
                })
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCompositeSubscription.unsubscribe();
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }

    public class NoticeListAdapter extends RecyclerView.Adapter<NoticeListAdapter.ListItemViewHolder> {
        @NonNull
        @Override
        public ListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.noticelist_view, parent, false);
            final ListItemViewHolder viewHolder = new ListItemViewHolder(itemView);
            //详情页面
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's detail URL is relative and is joined to AppClient.HOST.
                    String detailurl = AppClient.HOST + viewHolder.url;
                    WebViewFragment fragment = WebViewFragment.newInstance(detailurl, true);
                    startFragment(fragment);
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ListItemViewHolder holder, int position) {
            Notice notice = notices.get(position);
            holder.title.setText(notice.getTitle());
            holder.date.setText(notice.getDate());
            holder.url = notice.getDetailurl();
        }

        @Override
        public int getItemCount() {
            return notices.size();
        }

        /**
         * url is filled in onBindViewHolder and read by the click listener attached in
         * onCreateViewHolder.
         */
        public class ListItemViewHolder extends RecyclerView.ViewHolder {
            View selfview;
            TextView title;
            TextView date;
            String url;

            public ListItemViewHolder(View itemView) {
                super(itemView);
                selfview = itemView;
                title = itemView.findViewById(R.id.notice_title);
                date = itemView.findViewById(R.id.notice_date);
            }
        }

        /**
         * The id equals the position, so an item's id changes whenever the rows before it change.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }


    }
}
