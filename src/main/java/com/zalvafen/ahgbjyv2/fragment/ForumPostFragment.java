/*
 * Shows a paged list of posts for the forum whose id arrives in the arguments under "id". loadData
 * requests the current page of 10 posts; on success, page 1 replaces the shared topics array while
 * later pages append to it. Pull-to-refresh and the sx button reset page to 1, load-more advances
 * it, and a failed request rolls the advance back. PostListAdapter renders topics and opens
 * PostDetailFragment on tap, and newtopic opens PublishPostFragment for the same forum.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ForumPostFragment extends BaseFragment {
    RecyclerView recyclerView;
    RefreshLayout refreshLayout;

    FloatingActionButton sx;
    FloatingActionsMenu fbs;
    FloatingActionButton newtopic;

    private PostListAdapter adapter = null;
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * The forum id is sent as "formid" in every request and passed on to both the detail and
     * publish screens.
     */
    String fid = null;
    /**
     * This is a 1-based page number shared by the listeners and the response callbacks; each
     * request sends its current value.
     */
    int page = 1;

    @Override
    protected boolean handlerBackPress() {
        return false;
    }

    @Override
    protected View onCreateView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.fragment_forumitem, null);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        refreshLayout = (RefreshLayout) v.findViewById(R.id.refreshLayout);
        sx = (FloatingActionButton) v.findViewById(R.id.sx);
        fbs = (FloatingActionsMenu) v.findViewById(R.id.fbs);
        newtopic = (FloatingActionButton) v.findViewById(R.id.newtopic);
        // Arguments must be present, as newInstance provides them; a fragment built without a
        // bundle fails here.
        fid = getArguments().getString("id");
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(v.getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PostListAdapter();
        recyclerView.setAdapter(adapter);
        // The first load runs with page 1, so its result fills the list from scratch.
        loadData();
        // Automatic loading at the list end is turned off, so more rows load only when the user
        // pulls up.
        refreshLayout.setEnableAutoLoadMore(false);
        sx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting to page 1 makes the response replace the list rather than append to
                // it.
                page = 1;
                fbs.collapse();
                loadData();

            }
        });
        newtopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(PublishPostFragment.newInstance(fid));
                fbs.collapse();
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                                               @Override
                                               public void onRefresh(RefreshLayout refreshlayout) {
                                                   page = 1;
                                                   loadData();
                                               }
                                           }
        );
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // The page is advanced before the request is sent; onError undoes this if the
                // request fails.
                page = page + 1;
                loadData();

            }
        });
        return v;
    }

    private void loadData() {


        Map<String, String> params = new HashMap<>();
        JSONObject object = new JSONObject();
        object.put("page", page);
        object.put("count", 10);
        object.put("formid", fid);
        object.put("appcustomeruuid", AppClient.APPUUID);

        // The page, size, forum id and app uuid travel as a JWT in the "requestvalue" form field.
        params.put("requestvalue", JWTUtil.createJWT(AppClient.UID, object.toJSONString(), 600000, null));
        mCompositeSubscription.add(AppClient.getApiService().postlist(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject result) {

                        if (page == 1) {
                            topics.clear();
                            topics.addAll(result.getJSONArray("table"));
                            adapter.notifyDataSetChanged();
                            // After a fresh load, the list jumps back to its first row.
                            recyclerView.scrollToPosition(0);
                            refreshLayout.finishRefresh();
                            // Load-more is enabled again here, because an earlier short page may
                            // have switched it off.
                            refreshLayout.setEnableLoadMore(true);
                        } else {
                            // A short page means there is nothing more to load
                            if (result.getJSONArray("table").size() < 10) {
                                // For example, if 7 rows come back, they are still appended, a
                                // notice is shown and load-more is turned off.
                                Toast.makeText(getContext(), "已显示所有内容", Toast.LENGTH_LONG).show();
                                topics.addAll(result.getJSONArray("table"));
                                adapter.notifyDataSetChanged();
                                refreshLayout.setEnableLoadMore(false);
                                refreshLayout.finishLoadMore();
                            } else {
                                topics.addAll(result.getJSONArray("table"));
                                adapter.notifyDataSetChanged();
                                refreshLayout.finishLoadMore();
                            }
                        }

                    }

                    @Override
                    protected void onError() {
                        super.onError();
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        // If loading page 3 fails, page drops back to 2 so the next load-more asks
                        // for page 3 again; page 1 is never decremented.
                        if (page > 1) page--;
                    }

                    @Override
                    protected void onFailure(ResultResponse response) {
                        super.onFailure(response);
                        // A failure reuses onError's cleanup, so both spinners stop and the page
                        // rollback applies.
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


    /**
     * The bundle must carry the forum id under "id", which onCreateView reads.
     */
    public static ForumPostFragment newInstance(Bundle b) {
        ForumPostFragment f = new ForumPostFragment();
        f.setArguments(b);
        return f;
    }

    /**
     * This holds every loaded row in display order. loadData writes to it, and the adapter reads
     * it by position.
     */
    private JSONArray topics = new JSONArray();

    public class PostListAdapter extends RecyclerView.Adapter<PostListAdapter.ListItemViewHolder> {

        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.postlist_view, viewGroup, false);
            final ListItemViewHolder viewHolder = new ListItemViewHolder(view);
            // The listener is attached once per holder and reads viewHolder.id at click time, so a
            // recycled holder opens whichever topic it currently shows.
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putString("id", viewHolder.id);
                    b.putString("fid", fid);
                    startFragment(PostDetailFragment.newInstance(b));
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ListItemViewHolder viewHolder, int position) {
            JSONObject item = topics.getJSONObject(position);
            // The id is kept on the holder so the click listener can pass the topic to the detail
            // screen.
            viewHolder.id = item.getString("TopicID");

            viewHolder.postcount.setText("回复:" + item.getString("Replies") + "次");
            viewHolder.viewcount.setText("查看:" + item.getString("Views") + "次");
            viewHolder.postmsg.setText(item.getString("TopicTitle"));
            viewHolder.poster.setText(item.getString("Poster"));
            try {
                // The timestamp must match the millisecond pattern; otherwise the ParseException
                // is caught and posttime keeps whatever text it had before.
                Date posttime = timezone.parse(item.getString("PostDatetime"));
                Calendar calendar = Calendar.getInstance();
                int currentyear = calendar.get(Calendar.YEAR);
                // The year is taken by formatting as yyyy-MM-dd and splitting on '-', so
                // datearr[0] holds the four-digit year.
                String date = sdf.format(posttime);
                String[] datearr = date.split("-");
                if (datearr != null && datearr.length > 0) {
                    boolean showyear = false;
                    try {
                        // This is true when the post's year equals the current year; it stays
                        // false if parsing fails, which selects the full date format.
                        showyear = Integer.parseInt(datearr[0]) == currentyear;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Posts from the current year are shown without the year
                    if (showyear) {
                        viewHolder.posttime.setText("发表于:" + sdf1.format(posttime));
                    } else {
                        viewHolder.posttime.setText("发表于:" + sdf3.format(posttime));
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return topics.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public class ListItemViewHolder extends RecyclerView.ViewHolder {
            /**
             * This holds the TopicID of the row currently bound to this holder.
             */
            String id;

            TextView poster;
            TextView postmsg;
            TextView postcount;
            TextView viewcount;
            TextView posttime;
            View selfview;

            public ListItemViewHolder(View view) {
                super(view);
                this.selfview = view;
                poster = view.findViewById(R.id.poster);
                posttime = view.findViewById(R.id.posttime);
                postmsg = view.findViewById(R.id.postmsg);
                postcount = view.findViewById(R.id.postcount);
                viewcount = view.findViewById(R.id.viewcount);
            }
        }
    }

    /**
     * These formats are static and shared by all instances: sdf extracts the year, timezone parses
     * the server value, and sdf1 and sdf3 produce the short and full display forms.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    private static SimpleDateFormat timezone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd HH:mm");
}
