/*
 * Shows a paged notice list with pull-to-refresh and pull-up loading, and opens a notice's detail
 * page in a web view when a row is tapped. Both gestures and the first display call loadData.
 * Before that call, the refresh handler resets page and the load-more handler advances it.
 * loadData builds the request through getAction and, on the main thread, either replaces or
 * appends to the notices list and then notifies the adapter. Requests are collected in a
 * CompositeSubscription that is unsubscribed in onDestroy. The notices list is static, so every
 * instance of this fragment shares it.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUITopBar;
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

public class NewsFragment extends BaseFragment {
    /**
     * Backs the adapter directly: cleared and refilled when page 1 arrives, appended to for any
     * later page.
     */
    private static List<Notice> notices = new ArrayList<>();
    private RefreshLayout refreshLayout;
    /**
     * 1-based page number sent with each request; refresh sets it to 1, load-more increments it,
     * and onError rolls the increment back.
     */
    int page = 1;
    NoticeListAdapter adapter = null;
    /**
     * Chooses the endpoint in getAction; nothing in this class changes it, so the signed notice
     * request for index 0 is used.
     */
    int index = 0;
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private RecyclerView recyclerView;
    QMUITopBar mTopBar;
    QMUITipDialog loading = null;

    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_news, null);
        mTopBar = root.findViewById(R.id.topbar);
        initTopBar();
        recyclerView = root.findViewById(R.id.recyclerView);
        refreshLayout = root.findViewById(R.id.refreshLayout);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(root.getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // With auto load-more off, a further page is fetched only when the user pulls up at the
        // end of the list.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Restarting at page 1 makes onSuccess clear the list instead of appending to it.
                page = 1;
                loadData(index);
            }
        });

        adapter = new NoticeListAdapter();
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Advanced before the request is sent, so onError must decrement it to have the
                // same page requested again.
                page++;
                loadData(index);
            }
        });
        loadData(index);

        return root;
    }

    /**
     * For index 0, type, page, count 15, a_t and the AppClient organization and customer ids are
     * packed into JSON and signed with JWTUtil.createJWT under AppClient.UID. The token is sent as
     * the single requestvalue field. Index 1 calls dynamicList and any other index calls
     * articlelist, both with the current page and a page size of 10.
     */
    private Observable<ResultResponse<List<Notice>>> getAction(int index) {
        Observable<ResultResponse<List<Notice>>> observable = null;
        if (index == 0) {

            Map<String, String> map = new HashMap<>();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", 1);
            jsonObject.put("page", page);
            jsonObject.put("count", 15);
            jsonObject.put("a_t", 1);
            jsonObject.put("oorganid", AppClient.OORGANID);
            jsonObject.put("appcustomeruuid", AppClient.APPUUID);
            String val = JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 600000L, null);
            map.put("requestvalue", val);
            observable = AppClient.getApiService().getNotice(map);
        } else if (index == 1) {
            observable = AppClient.getApiService().dynamicList(page, 10);
        } else
            observable = AppClient.getApiService().articlelist(page, 10);
        return observable;
    }

    /**
     * One loading dialog is built lazily and reused. It is shown on every load and dismissed when
     * the reply arrives or the request fails.
     */
    private void loadData(int index) {
        // The dialog needs a context, so it is built on first use rather than when the field is
        // declared.
        if (loading == null)
            loading = new QMUITipDialog.Builder(getContext())
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord("正在加载...")
                    .create();
        loading.show();
        // The request runs on the io scheduler and results are observed on the main thread,
        // because onSuccess and onError touch the adapter and the refresh layout.
        mCompositeSubscription.add(getAction(index)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<Notice>>() {
                    @Override
                    protected void onSuccess(List<Notice> data) {
                        loading.dismiss();
                        // Page 1 replaces the list and re-enables load-more, which an earlier last
                        // page may have turned off.
                        if (page == 1) {
                            notices.clear();
                            notices.addAll(data);
                            adapter.notifyDataSetChanged();
                            refreshLayout.finishRefresh();
                            refreshLayout.setEnableLoadMore(true);
                        } else {
                            // A later page with fewer than 10 items is taken as the last one: 7
                            // items on page 3 are appended, a toast says everything is shown, and
                            // load-more stays off until the next refresh.
                            if (data.size() < 10) {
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
                    }

                    @Override
                    protected void onError() {
                        super.onError();
                        loading.dismiss();
                        // Both finish calls are made because the failed request may have come from
                        // either a refresh or a load-more.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        // Undoes the increment from onLoadMore so the next pull asks for the same
                        // page; page 1 is never lowered.
                        if (page > 1) page--;
                    }

                    @Override
                    protected void onFailure(ResultResponse response) {
                        super.onFailure(response);
                        // Failures reported in the response go through the same cleanup as
                        // transport errors.
                        onError();
                    }
                }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending requests so no callback reaches the views after the fragment is
        // destroyed.
        mCompositeSubscription.unsubscribe();
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }

    /**
     * Reads rows straight from the static notices list; each row shows a title and a date and
     * keeps the notice id for the click handler.
     */
    public class NoticeListAdapter extends RecyclerView.Adapter<NoticeListAdapter.ListItemViewHolder> {

        public class ListItemViewHolder extends RecyclerView.ViewHolder {
            View selfview;
            TextView title;
            TextView date;
            /**
             * Overwritten on every bind, so the click listener created once per holder always
             * opens the notice currently shown in that row.
             */
            String id;

            public ListItemViewHolder(View itemView) {
                super(itemView);
                selfview = itemView;
                title = itemView.findViewById(R.id.notice_title);
                date = itemView.findViewById(R.id.notice_date);
            }
        }

        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.noticelist_view, parent, false);
            ListItemViewHolder noticeListViewHolder = new ListItemViewHolder(view);
            noticeListViewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail URL is AppClient.HOST, then the notice detail path, then the id
                    // held by this holder at click time.
                    WebViewFragment webViewFragment = WebViewFragment.newInstance(AppClient.HOST + "/api/noticedetail.do?id=" + noticeListViewHolder.id, true);
                    startFragment(webViewFragment);
                }
            });
            return noticeListViewHolder;
        }

        @Override
        public void onBindViewHolder(ListItemViewHolder holder, int position) {
            Notice notice = notices.get(position);
            holder.title.setText(notice.getTitle());
            holder.date.setText(notice.getDate());
            holder.id = notice.getId();
        }

        @Override
        public int getItemCount() {
            return notices.size();
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }
    }

    private void initTopBar() {
        // The back button pops this fragment off the stack.
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }
}
