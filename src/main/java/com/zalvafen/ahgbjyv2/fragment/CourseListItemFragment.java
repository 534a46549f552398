/*
 * Shows one page-by-page list of the user's courses, filtered by the "type" index given to
 * newInstance, with pull to refresh and pull to load more. onCreateView wires the RecyclerView and
 * refresh layout and makes the first request. Each refresh or load more changes page and calls
 * loadData, which sends a JWT-wrapped query through AppClient and then, on the main thread,
 * replaces or extends the shared courses list that CourseAdapter reads. Tapping a row opens either
 * WeikeListFragment or LearnCourseFragment for that course id. Requests still running are dropped
 * in onDestroy.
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

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.course.WeikeListFragment;
import com.zalvafen.ahgbjyv2.model.CourseWarp;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class CourseListItemFragment extends BaseFragment {
    QMUIEmptyView emptyView;
    RecyclerView recyclerView;
    RefreshLayout refreshLayout;
    /**
     * Page number starting at 1 and sent with each request; refresh resets it to 1, load more
     * raises it before the call, and a failed later page lowers it back.
     */
    int page = 1;
    CourseAdapter adapter = null;
    /**
     * Backing list for CourseAdapter; loadData changes it only in callbacks on the main thread,
     * then notifies the adapter.
     */
    private List<CourseWarp> courses = new ArrayList<>();
    /**
     * Holds every request subscription so onDestroy can unsubscribe them together.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    QMUITipDialog loading = null;

    @Override
    protected View onCreateView() {
        // Reads the argument stored by newInstance. The value is captured by both listeners, so
        // every reload asks for the same type.
        final int index = getArguments().getInt("type");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_course_list, null);
        emptyView = (QMUIEmptyView) view.findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Load more runs only when the user pulls up at the end, not on simply reaching the last
        // item.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                page = 1;
                loadData(index);
            }
        });
        adapter = new CourseAdapter();
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Raised before loadData so the request asks for the next page; onFailure and
                // onError undo this if the call does not succeed.
                page++;
                loadData(index);
            }
        });
        loadData(index);
        return view;
    }

    /**
     * Binds rows straight from the fragment's courses list, so its item count follows that list
     * after each notifyDataSetChanged.
     */
    public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseItemViewHolder> {
        public class CourseItemViewHolder extends RecyclerView.ViewHolder {
            TextView coursename;
            TextView szly;
            TextView xxrs;
            View selfview;
            /**
             * Course id and microcourse flag are copied here in onBindViewHolder, so the click
             * listener, created once per holder, reads the values of the row last bound.
             */
            String id;
            TextView vk;
            Integer newflag;
            Integer microcourse;
            Integer popular;

            public CourseItemViewHolder(View itemView) {
                super(itemView);
                selfview = itemView;
                coursename = (TextView) itemView.findViewById(R.id.coursename);
                szly = (TextView) itemView.findViewById(R.id.szly);
                xxrs = (TextView) itemView.findViewById(R.id.xxrs);
                vk = (TextView) itemView.findViewById(R.id.vk);
            }
        }

        @Override
        public CourseItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View mylistitem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_courselist_itemview, viewGroup, false);
            final CourseItemViewHolder viewHolder = new CourseItemViewHolder(mylistitem);
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A microcourse flag of 1 opens the micro-lesson list; any other value opens
                    // the course learning page with ztb set to 0. Both pages get the course id as
                    // cid.
                    if (viewHolder.microcourse == 1) {
                        Bundle b = new Bundle();
                        b.putString("cid", viewHolder.id);
                        WeikeListFragment fragment = WeikeListFragment.newInstance(b);
                        startFragment(fragment);
                    } else {
                        Bundle b = new Bundle();
                        b.putString("cid", viewHolder.id);
                        b.putInt("ztb", 0);
                        BaseFragment mCourseLearnFragment = LearnCourseFragment.newInstance(b);
                        startFragment(mCourseLearnFragment);
                    }
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(CourseItemViewHolder courseItemViewHolder, int i) {
            courseItemViewHolder.coursename.setText(courses.get(i).getCourse().getName());
            courseItemViewHolder.id = courses.get(i).getCourse().getId();
            courseItemViewHolder.newflag = courses.get(i).getCourse().getNewflag();
            courseItemViewHolder.popular = courses.get(i).getCourse().getPopular();
            // The text is the total score, plus the formatted course length in brackets when a
            // non-empty length is present; e.g. a score of 20 with a length gives "20(...)" and
            // without one just "20".
            String total = courses.get(i).getCourse().getTotalscore() + "";
            if (courses.get(i).getCourse().getCourselen() == null || "".equals(courses.get(i).getCourse().getCourselen())) {
            } else {
                String riqi = DateTimeUtils.formattime(courses.get(i).getCourse().getCourselen());
                total = total + "(" + riqi + ")";
            }
            courseItemViewHolder.xxrs.setText(total);
            // A missing progress value is shown as 0%.
            Integer precent = courses.get(i).getPrecent();
            if (precent == null) {
                precent = 0;
            }
            if (precent == 0) {
            } else if (precent > 0) {
            }
            courseItemViewHolder.szly.setText(precent + "%");
            // Hides the micro-course marker when the flag is 0.
            if (courses.get(i).getCourse().getMicrocourse() == 0) {
                courseItemViewHolder.vk.setVisibility(View.GONE);
            }
            courseItemViewHolder.microcourse = courses.get(i).getCourse().getMicrocourse();
        }

        @Override
        public int getItemCount() {
            return courses.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returning the position makes every row its own view type, so RecyclerView pools holders
         * per position instead of sharing one between positions.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Stores the "type" argument that onCreateView reads.
     */
    public static CourseListItemFragment newInstance(int index) {
        CourseListItemFragment fragment = new CourseListItemFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds the query for the current page (10 courses per page, for the given type, teaching
     * plan and app id), wraps its JSON into a JWT with AppClient.UID and sends it as the
     * requestvalue field. The call runs on an IO thread and its callbacks on the main thread,
     * where they change courses, the refresh layout and the dialog.
     */
    private void loadData(final int index) {
        // A new tip dialog is created on every request. It is dismissed on success, failure and
        // error.
        loading = new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载...")
                .create();
        loading.show();

        Map<String, String> params = new HashMap<>();
        JSONObject p = new JSONObject();
        p.put("page", page);
        p.put("count", 10);
        p.put("kcflagval", 0);
        p.put("progressFlag", 0);
        p.put("type", index);
        p.put("techingPlanId", AppClient.UTPID);
        p.put("appcustomeruuid", AppClient.APPUUID);
        String jwt = JWTUtil.createJWT(AppClient.UID, p.toJSONString(), 600000L, null);
        params.put("requestvalue", jwt);
        mCompositeSubscription.add(AppClient.getApiService().getMycourse2(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<CourseWarp>>() {
                    @Override
                    protected void onSuccess(List<CourseWarp> courseList) {
                        loading.dismiss();
                        // The list may have been hidden by an earlier empty result; any success
                        // shows it again and hides the empty view.
                        if (recyclerView.getVisibility() == View.GONE) {
                            emptyView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        if (adapter == null) {
                            adapter = new CourseAdapter();
                            recyclerView.setAdapter(adapter);
                            courses.addAll(courseList);
                            adapter.notifyDataSetChanged();
                            recyclerView.setAdapter(adapter);
                        }
                        // Page 1 replaces the whole list and turns load more back on, since a
                        // short last page or an empty result may have turned it off.
                        if (page == 1) {
                            //刷新
                            courses.clear();
                            courses.addAll(courseList);
                            adapter.notifyDataSetChanged();
                            refreshLayout.finishRefresh();
                            refreshLayout.setEnableLoadMore(true);
                        } else {
                            //加载更多
                            if (courseList.size() < 10) {
                                Toast.makeText(getContext(), "已显示所有课程", Toast.LENGTH_LONG).show();
                                courses.addAll(courseList);
                                adapter.notifyDataSetChanged();
                                refreshLayout.setEnableLoadMore(false);
                                refreshLayout.finishLoadMore();
                            } else {
                                courses.addAll(courseList);
                                adapter.notifyDataSetChanged();
                                refreshLayout.finishLoadMore();
                            }
                        }
                    }

                    @Override
                    protected void onFailure(ResultResponse error) {
                        // 2: no data
                        if (error.code.intValue() == 2 && page == 1) {
                            // Only a no-data result on the first page switches to the empty view
                            // and turns off both refresh and load more; on a later page it goes
                            // straight to the common handling below.
                            loading.dismiss();
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            refreshLayout.setEnableLoadMore(false);
                            refreshLayout.setEnableRefresh(false);
                        }
                        // 4: login required
                        if (error.code.intValue() == 4) {
                            // A login-required result opens the login page as well as running the
                            // common handling below.
                            loading.dismiss();
                            LoginFragment f = LoginFragment.newInstance(null);
                            startFragment(f);
                        }
                        // Every failure closes the dialog and the spinners; a later page that
                        // failed is asked for again by the next load more.
                        loading.dismiss();
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        // E.g. a page raised from 2 to 3 that then failed goes back to 2, so the
                        // next pull raises it to 3 again; page 1 is never lowered.
                        if (page > 1) page--;
                    }

                    @Override
                    protected void onError() {
                        // Same recovery as onFailure, after the base class's own error handling.
                        super.onError();
                        loading.dismiss();
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        if (page > 1) page--;
                    }
                }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any request still running so its callbacks are no longer delivered once the
        // fragment is gone.
        mCompositeSubscription.unsubscribe();
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }
}
