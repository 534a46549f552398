/*
 * Shows the user's favourite courses as a paged list with pull-to-refresh and load-more, filled in
 * two request stages. loadData asks listCollection for one page of favourite entries, then sends
 * one getCourseDetail request per entry and appends each returned detail, as a Course, to the
 * shared courses list that the adapter reads directly. The refresh, load-more and delete paths
 * share page and courses. Their requests all go into one CompositeSubscription, which refresh and
 * delete clear and onDestroy unsubscribes. Tapping a row opens either a micro-course list or the
 * learning screen, and a long press deletes the favourite on the server and locally, then reloads
 * from page 1.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.haozhang.lib.SlantedTextView;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.squareup.picasso.Picasso;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.fragment.course.WeikeListFragment;
import com.zalvafen.ahgbjyv2.model.Course;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.model.Types;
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

public class MyFavCourseFragment extends BaseFragment {
    QMUITopBar mTopBar;
    QMUIEmptyView emptyView;
    RecyclerView recyclerView;
    RefreshLayout refreshLayout;
    MyCourseAdapter adapter;
    /**
     * Collects every request this fragment starts so they can be dropped together; once onDestroy
     * has unsubscribed it, RxJava unsubscribes anything added later straight away.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Created on the first loadData call and reused by every later load.
     */
    QMUITipDialog loading = null;
    /**
     * Backing list for MyCourseAdapter. Only detail responses add to it, and only the refresh and
     * delete paths empty it.
     */
    List<Course> courses = new ArrayList<>();

    /**
     * One-based page number sent to listCollection. Load-more increments it before loading, and
     * refresh and delete set it back to 1.
     */
    int page = 1;

    public static BaseFragment newInstance() {
        return new MyFavCourseFragment();
    }

    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_fav, null);
        mTopBar = view.findViewById(R.id.topbar);
        emptyView = view.findViewById(R.id.emptyView);
        recyclerView = view.findViewById(R.id.recyclerView);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        // With auto load-more off, the next page is requested only when the user pulls up at the
        // bottom.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // page and courses are reset together because loadData never clears courses
                // itself. Without the clear, page 1 would be appended after the old items. Requests
                // of the earlier loads are dropped, so their late details are not appended too.
                page = 1;
                mCompositeSubscription.clear();
                courses.clear();
                loadData();
            }
        });
        adapter = new MyCourseAdapter();
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // courses is not cleared here, so details from the new page are appended after the
                // rows already shown.
                page++;
                loadData();
            }
        });
        // The first load of page 1 starts as soon as the view is built, before the top bar is set
        // up.
        loadData();
        initTopBar();
        return view;
    }

    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });

        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * 加载收藏的课程列表数据
     */
    private void loadData() {
        // The dialog is built lazily because getContext() is needed to create it.
        if (loading == null) {
            loading = new QMUITipDialog.Builder(getContext())
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord("正在加载...")
                    .create();
        }
        loading.show();
        //1获取已收藏的课程的ID列表
        Map<String, String> body = new HashMap<>();
        // The payload is a JSON object turned into a JWT by createJWT and sent as the only form
        // field, "requestvalue". Every request in this file passes the same 10 * 60 * 1000 =
        // 600000 third argument.
        JSONObject json = new JSONObject();
        json.put("page", page);
        // This count of 10 matches the data.size() < 10 check below: a page with fewer than 10
        // entries ends paging.
        json.put("count", 10);
        // The delete request below sends the same type code, so both calls refer to the same kind
        // of favourite.
        json.put("type", Types.T0.getCode());
        json.put("appcustomeruuid", AppClient.APPUUID);
        String token = JWTUtil.createJWT(AppClient.UID, json.toJSONString(), 10 * 60 * 1000, null);
        body.put("requestvalue", token);
        mCompositeSubscription.add(AppClient.getApiService().listCollection(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<Map>>() {
                    @Override
                    protected void onSuccess(List<Map> data) {
                        // A non-empty page hides the empty view and lets the user touch the list
                        // while loading or refreshing. An empty page shows the empty view and
                        // blocks that touch input.
                        if (data.size() > 0) {
                            refreshLayout.setDisableContentWhenLoading(false);
                            refreshLayout.setDisableContentWhenRefresh(false);
                            emptyView.setVisibility(View.GONE);
                        }
                        if (data.size() == 0) {
                            //data为空 当前分页无内容
                            emptyView.setVisibility(View.VISIBLE);
                            refreshLayout.setDisableContentWhenLoading(true);
                            refreshLayout.setDisableContentWhenRefresh(true);
                        }
                        //通过课程ID获取课程详情
                        for (int i = 0; i < data.size(); i++) {
                            // The entry's "typeid" is read as a String course id and kept in a
                            // final local so the detail callback can store it on the Course.
                            final String courseid = (String) data.get(i).get("typeid");
                            Map<String, String> body2 = new HashMap<>();
                            JSONObject json = new JSONObject();
                            json.put("appcustomeruuid", AppClient.APPUUID);
                            json.put("cid", courseid);
                            String token2 = JWTUtil.createJWT(AppClient.UID, json.toJSONString(), 10 * 60 * 1000, null);
                            body2.put("requestvalue", token2);
                            //通过课程ID获取课程详情信息
                            mCompositeSubscription.add(AppClient.getApiService().getCourseDetail(body2)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new SubscriberCallBack<CourseDetail>() {
                                        @Override
                                        protected void onSuccess(CourseDetail data) {
                                            // The detail is mapped onto a Course. The new, popular
                                            // and recommended flags are forced to 0, so
                                            // onBindViewHolder hides all three badges for these
                                            // rows.
                                            Course course = new Course();
                                            course.setName(data.getName());
                                            course.setPubdata(data.getPubdata());
                                            course.setId(courseid);
                                            course.setNewflag(0);
                                            course.setPopular(0);
                                            course.setTjflag(0);
                                            course.setType(data.getType());
                                            course.setTotalscore(data.getTotalscore());
                                            course.setMicrocourse(data.getMicrocourse());
                                            // The detail's score is widened to double for Course.
                                            course.setScore((double) data.getScore());
                                            // The percent is parsed with Integer.valueOf, so a
                                            // non-numeric value throws NumberFormatException
                                            // inside this callback and that course is not added.
                                            course.setPer(Integer.valueOf(data.getPercent()));
                                            course.setImgurl(data.getImgurl());
                                            courses.add(course);
                                            // The whole list is redrawn once for each detail that
                                            // arrives.
                                            adapter.notifyDataSetChanged();
                                        }
                                    }));

                        }


                        // Page 1 ends the refresh spinner and turns load-more back on, because an
                        // earlier short page may have switched it off.
                        if (page == 1) {
                            refreshLayout.finishRefresh();
                            refreshLayout.setEnableLoadMore(true);
                        }
                        // For example, 7 entries show the "all shown" toast and switch load-more
                        // off until the next refresh. Exactly 10 leave it on, so the next pull may
                        // bring an empty page. The redraw here runs before the details arrive, so
                        // it only shows rows that are already in courses.
                        if (data.size() < 10) {
                            Toast.makeText(getContext(), "已显示所有课程", Toast.LENGTH_LONG).show();
                            adapter.notifyDataSetChanged();
                            refreshLayout.setEnableLoadMore(false);
                            refreshLayout.finishLoadMore();
                        } else {
                            adapter.notifyDataSetChanged();
                            refreshLayout.finishLoadMore();
                        }
                        // The dialog closes once the list response has been handled, while detail
                        // requests for this page may still be running.
                        loading.dismiss();
                    }
                })
        );
    }


    /**
     * Reads the fragment's courses list directly, so every change to that list must be followed by
     * a notify call.
     */
    public class MyCourseAdapter extends RecyclerView.Adapter<MyCourseAdapter.CourseItemViewHolder> {

        /**
         * Besides the row's views, it keeps the id and iswk copied in onBindViewHolder, because
         * the click listeners are attached once and must act on whichever course the holder
         * currently shows.
         */
        public class CourseItemViewHolder extends RecyclerView.ViewHolder {
            View selfview;
            ImageView imageView;
            TextView coursename;
            TextView szly;

            TextView xxrs;
            TextView fbsj;
            ImageView reimg;
            ImageView xinimg;
            ImageView tjimg;
            TextView vk;//微课
            TextView kclx;//课程类型
            SlantedTextView status;
            String id;
            Integer newflag;
            Integer popular;
            Integer iswk;//是否为微课

            public CourseItemViewHolder(View itemView) {
                super(itemView);
                selfview = itemView;
                imageView = itemView.findViewById(R.id.courseImage);
                coursename = itemView.findViewById(R.id.coursename);
                szly = itemView.findViewById(R.id.szly);
                xxrs = itemView.findViewById(R.id.xxrs);
                fbsj = itemView.findViewById(R.id.fbsj);
                reimg = itemView.findViewById(R.id.reimg);
                xinimg = itemView.findViewById(R.id.xinimg);
                tjimg = itemView.findViewById(R.id.tjimg);
                vk = itemView.findViewById(R.id.vk);
                kclx = itemView.findViewById(R.id.kclx);
                status = itemView.findViewById(R.id.status);

            }
        }

        @NonNull
        @Override
        public CourseItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.courselist_itemview, parent, false);
            final CourseItemViewHolder viewHolder = new CourseItemViewHolder(itemView);
            // The listener is created once per holder and reads viewHolder.id and iswk at click
            // time, not at creation time.
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // iswk is unboxed here. onBindViewHolder always sets it, so it is filled
                    // before the row can be clicked. A value of 1 opens the micro-course list, and
                    // any other value opens the learning screen.
                    if (viewHolder.iswk == 1) {
                        Bundle cids = new Bundle();
                        cids.putString("cid", viewHolder.id);//课程ID
                        bundle.putInt("ztb", 1);
                        WeikeListFragment fragment = WeikeListFragment.newInstance(cids);
                        startFragment(fragment);
                    } else {
                        bundle.putString("cid", viewHolder.id);//课程ID
                        bundle.putInt("ztb", 1);
                        BaseFragment fragment = LearnCourseFragment.newInstance(bundle);
                        startFragment(fragment);
                    }

                }
            });

            // Returning true consumes the long press, so the ordinary click does not also fire.
            viewHolder.selfview.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new QMUIDialog.CheckBoxMessageDialogBuilder(getActivity())
                            .setTitle("是否删除?")
                            .setMessage("删除收藏课程")
                            .setChecked(true)
                            .addAction("取消", new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    dialog.dismiss();
                                }
                            })
                            .addAction("删除", new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    // The favourite is identified by the course id held by this
                                    // holder, together with the same type code used when listing.
                                    Map<String, String> body = new HashMap<>();
                                    JSONObject json = new JSONObject();
                                    json.put("appcustomeruuid", AppClient.APPUUID);
                                    json.put("id", viewHolder.id);
                                    json.put("type", Types.T0.getCode());
                                    String token = JWTUtil.createJWT(AppClient.UID, json.toJSONString(), 10 * 60 * 1000, null);
                                    body.put("requestvalue", token);
                                    mCompositeSubscription.add(AppClient.getApiService().delCollection(body)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new SubscriberCallBack(){
                                                @Override
                                                protected void onSuccess(Object data) {
                                                    //删除该条离线数据
                                                    SQLiteDB db = new SQLiteDB(getContext());
                                                    db.deleteCourseFav(viewHolder.id);
                                                    db.close();
                                                    //刷新列表数据
                                                    // The reload waits for delCollection, so the
                                                    // list no longer holds the deleted course.
                                                    page = 1;
                                                    mCompositeSubscription.clear();
                                                    courses.clear();
                                                    loadData();
                                                }
                                            }));
                                    // The dialog closes right away and does not wait for the
                                    // delete response.
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                    return true;
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull CourseItemViewHolder holder, int position) {
            // Every field is read from courses at this position. The holder also receives id,
            // newflag, popular and iswk for its listeners.
            holder.coursename.setText(courses.get(position).getName());
            holder.fbsj.setText(DateTimeUtils.formatdt(courses.get(position).getPubdata(), "yyyy-MM-dd"));
            holder.id = courses.get(position).getId();
            holder.newflag = courses.get(position).getNewflag();
            holder.popular = courses.get(position).getPopular();
            String scoreStr = courses.get(position).getTotalscore() + "";
            // The formatted course length is added in parentheses only when it is non-null and
            // non-empty.
            if (courses.get(position).getCourselen() != null && !"".equals(courses.get(position).getCourselen())) {
                holder.xxrs.setText(scoreStr + "(" + DateTimeUtils.formattime(courses.get(position).getCourselen()) + ")");
            } else {
                holder.xxrs.setText(scoreStr);
            }
            holder.szly.setText(courses.get(position).getTechfrom());
            // Null is treated as 0.
            Integer per = courses.get(position).getPer();
            // Type values other than 0 or 1 leave the label's text unchanged.
            if (courses.get(position).getType() == 0) {
                holder.kclx.setText("选修");
            } else if (courses.get(position).getType() == 1) {
                holder.kclx.setText("必修");
            }
            if (per == null) {
                per = 0;
            }
            // per is a percentage. A value of 0 hides the ribbon; 45, for instance, shows the
            // in-progress ribbon in the theme colour; 100 and above, and any negative value, fall
            // to the completed ribbon in blue.
            if (per == 0) {
                holder.status.setVisibility(View.GONE);
            } else if (per > 0 && per < 100) {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText("学习中");
                holder.status.setSlantedBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_color_theme_2));
            } else {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText("完成");
                holder.status.setSlantedBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_color_blue));
            }
            // Any non-zero microcourse value shows the micro-course badge.
            if (courses.get(position).getMicrocourse() == 0) {
                holder.vk.setVisibility(View.GONE);
            } else {
                holder.vk.setVisibility(View.VISIBLE);
            }
            holder.iswk = courses.get(position).getMicrocourse();
            // These three badges are only ever hidden here, never shown again. With the flags set
            // to 0 by loadData, all three are hidden for every row.
            if (courses.get(position).getNewflag() == 0) {
                holder.xinimg.setVisibility(View.GONE);
            }
            if (courses.get(position).getPopular() == 0) {
                holder.reimg.setVisibility(View.GONE);
            }
            if (courses.get(position).getTjflag() == 0) {
                holder.tjimg.setVisibility(View.GONE);
            }
            // A null or empty image path falls back to a fixed default image under the same
            // resources path.
            if (courses.get(position).getImgurl() != null && !"".equals(courses.get(position).getImgurl())) {
                Picasso.get()
                        .load("http://www.edu-portal.example/resources/" + courses.get(position).getImgurl())
                        .into(holder.imageView);
            } else {
                Picasso.get().load("http://www.edu-portal.example/resources/mmm.png")
                        .into(holder.imageView);
            }
        }

        @Override
        public int getItemCount() {
            return courses.size();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops all running list, detail and delete requests, so their callbacks do
        // not touch views after the fragment is destroyed.
        mCompositeSubscription.unsubscribe();
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }
}
