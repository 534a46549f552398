/*
 * Shows a paged list of help entries from the server, with pull-to-refresh and pull-up load-more.
 * onCreateView wires the views and starts the first request. loadData fetches the page held in the
 * shared page counter on an IO thread and handles the result on the main thread: it replaces the
 * list for page 1 and appends for later pages. The adapter draws from the notices list that
 * loadData fills, and tapping a row opens a WebViewFragment on a detail address built from that
 * row's id. Pending requests are held in a CompositeSubscription that is cancelled in onDestroy.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.qmuiteam.qmui.widget.QMUITopBar;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.model.Help;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class HelpFragment extends BaseFragment {
    QMUITopBar mTopBar;
    RecyclerView recyclerView;
    RefreshLayout refreshLayout;
    private HelpListAdapter adapter = null;
    private CompositeSubscription mCompositeSubscription  = new CompositeSubscription();
    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_help, null);
        mTopBar = view.findViewById(R.id.topbar);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        initTopBar();
        // The first request starts before the adapter below exists. Its result is delivered on the
        // main thread only after this method has returned, and by then adapter has been set.
        loadData();
        recyclerView.setHasFixedSize(true);//设置recyclerView大小是否改变
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        //设置布局管理器
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new HelpListAdapter();//实例化适配器对象
       recyclerView.setAdapter(adapter);
       // More rows load only on an explicit pull-up at the end of the list, not automatically when
       // scrolling reaches it.
       refreshLayout.setEnableAutoLoadMore(false);
       refreshLayout.setOnRefreshListener(new OnRefreshListener() {
           @Override
           public void onRefresh(RefreshLayout refreshLayout) {
               // Refresh restarts at page 1, which onSuccess treats as replace-all.
               page = 1;
               loadData();
           }
       });
       refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
           @Override
           public void onLoadMore(RefreshLayout refreshLayout) {
               // The page number moves forward before the request is made. onError steps it back
               // if that page fails, so the next pull retries the same page.
               page++;
              loadData();
           }
       });
        return view;
    }

    private void initTopBar() {

        mTopBar.addLeftBackImageButton()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                       popBackStack();

                    }
                });
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * The 1-based page number, shared by both listeners and by loadData. Each request asks for
     * this page with a page size of 10.
     */
    int page = 1;
    /**
     * Backing list for the adapter. Only loadData's callbacks change it, and they run on the main
     * thread.
     */
    private List<Help> notices = new ArrayList<>();
    public class HelpListAdapter extends    RecyclerView.Adapter<HelpListAdapter.ListItemViewHolder> {


        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.noticelist_view, parent, false);
            final ListItemViewHolder viewHolder = new ListItemViewHolder(view);
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder's id is read at tap time, so it follows whichever row the
                    // recycled holder was last bound to in onBindViewHolder.
                    WebViewFragment webViewFragment = WebViewFragment.newInstance(AppClient.HOST + "/api/help/helpDetail.do?id=" + viewHolder.id, true);
                    startFragment(webViewFragment);
                }
            });
            return viewHolder;
        }
        @Override
        public void onBindViewHolder(HelpListAdapter.ListItemViewHolder holder, final int position) {
            // Copies the row's id into the holder for the click listener set in
            // onCreateViewHolder; url is stored as well but the listener builds its address from
            // id.
            Help notice = notices.get(position);
            holder.title.setText(notice.getTitle());
            holder.date.setText(notice.getDate());
            holder.url = notice.getDetailurl();
            holder.id = notice.getId();
        }

        public class ListItemViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView date;
            String url;
            String id;
            View selfview;
            public ListItemViewHolder(View view) {
                super(view);
                date = view.findViewById(R.id.notice_date);
                title = view.findViewById(R.id.notice_title);
                selfview = view;
            }
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public int getItemCount() {
            return notices.size();
        }
    }
    public void loadData() {
        mCompositeSubscription.add(AppClient.getApiService()
                .getHelp(page, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<Help>>() {
                    @Override
                    protected void onSuccess(List<Help> list) {
                        if (adapter == null) {
                            notices.addAll(list);
                            adapter.notifyDataSetChanged();
                        }
                        // Page 1 is a fresh list. Old rows are cleared, the refresh spinner stops,
                        // and load-more is turned back on in case an earlier short page turned it
                        // off.
                        if (page == 1) {
                            notices.clear();
                            notices.addAll(list);
                            adapter.notifyDataSetChanged();
                            refreshLayout.finishRefresh();
                            refreshLayout.setEnableLoadMore(true);
                            return;
                        }
                        // A page shorter than the page size is the last one. Example: page 3
                        // returning 4 rows appends them, stops the spinner, shows an all-loaded
                        // toast and disables further load-more. A full page of 10 falls through to
                        // a plain append.
                        if (list.size() < 10) {
                            notices.addAll(list);
                            refreshLayout.finishLoadMore();
                            adapter.notifyDataSetChanged();
                            Toast.makeText(getContext(), "已显示所有帮助", Toast.LENGTH_LONG).show();
                            refreshLayout.setEnableLoadMore(false);
                            return;
                        }
                        notices.addAll(list);
                        adapter.notifyDataSetChanged();
                        refreshLayout.finishLoadMore();
                    }

                    @Override
                    protected void onError() {
                        super.onError();
                        // Both spinners are stopped because the failed request may have been
                        // either a refresh or a load-more.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        // Undoes the increment made in onLoadMore; page 1 stays at 1.
                        if (page > 1) page--;
                    }

                    @Override
                    protected void onFailure(ResultResponse response) {
                        super.onFailure(response);
                        // Failures reported by the server get the same spinner reset and page
                        // rollback as transport errors.
                        onError();
                    }
                }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any request still in flight, so no callback touches the list or the views after
        // the fragment is destroyed.
        mCompositeSubscription.unsubscribe();
    }
    @Override
    protected boolean handlerBackPress() {
        return false;
    }
}
