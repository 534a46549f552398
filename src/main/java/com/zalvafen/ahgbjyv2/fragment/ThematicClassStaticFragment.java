/*
 * Builds a thematic-class screen. It inflates the layout, binds the views, wires the top bar's
 * back button and then starts two signed requests. The course-list response fills the shared
 * courses list that CourseAdapter reads by position, loads the banner image and attaches dialog
 * handlers to the three info buttons. The user-archive response fills the two hour fields and the
 * status label. ExplainAdapter is a two-row accordion that shows the same nr and kh texts, with at
 * most one row expanded at a time.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;
import com.squareup.picasso.Picasso;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.model.CourseWarp;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

//专题班主页
public class ThematicClassStaticFragment extends BaseFragment {

    /**
     * Collects the Subscriptions returned by loaddata and loadpass so both network calls are held
     * in one group.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    private String id;
    private boolean timeout;

    TextView pxsj;
    QMUITopBar mTopBar;
    RecyclerView infoview;
    ImageView imageview;
    TextView tcscore;
    TextView hasscore;
    TextView ispass;

    TextView xxqxtxt;
    TextView tcname;

    RecyclerView recyclerView;

    LinearLayout showex;
    LinearLayout showexbtn;
    LinearLayout showwj;

    Button joinwenj;
    Button joinexam;

    QMUIRoundButton pxsjbtn;
    QMUIRoundButton khsmbtn;
    QMUIRoundButton pxnrbtn;

    CourseAdapter adapter;
    /**
     * Content text shown by the pxnrbtn dialog and as the body of row 0 in ExplainAdapter.
     */
    String nr =
            "本班深入学习贯彻习近平总书记关于深入开展党史、新中国史、改革开放史、社会主义发展史（以下简称“四史”）教育的重要讲话和批示精神，把学习贯彻党的创新理论同学习“四史”结合起来，通过“四史”学习教育,帮助引导干部学员深化对党的光荣传统、宝贵经验和伟大成就的理解，学会历史思维，培养历史眼光，增强历史担当，做到知史爱党、知史爱国，坚定不移地把中国特色社会主义的伟大事业不断推向前进。";
    /**
     * Assessment text shown by the khsmbtn dialog and as the body of row 1 in ExplainAdapter.
     */
    String kh = "1、本班为必学专题班，总学时要求为10学时。\n" +
            "2、学员完成本专题班内任意课程学习即可获得相应学时，累计获得10学时及以上即为通过。\n" +
            "3、学员参与本专题班学习获得学时均计入选修学时。";
    String xxqk;
    Integer showjoin;

    /**
     * Backing list for CourseAdapter. It is cleared and refilled only in loaddata's onSuccess,
     * which runs on the main thread because of observeOn, so the adapter never reads it mid-update
     * from another thread.
     */
    private List<CourseWarp> courses = new ArrayList<>();

    @Override
    protected View onCreateView() {

        // Inflated with a null parent, so the root view's layout params from the XML are not
        // applied here.
        View rootview = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_tc_detail, null);

        mTopBar = rootview.findViewById(R.id.topbar);
        imageview = rootview.findViewById(R.id.imageview);
        tcscore = rootview.findViewById(R.id.tcscore);
        hasscore = rootview.findViewById(R.id.hasscore);
        ispass = rootview.findViewById(R.id.ispass);
        recyclerView = rootview.findViewById(R.id.recyclerView);
        showex = rootview.findViewById(R.id.showex);
        // The exam section starts hidden, together with showexbtn and showwj below.
        showex.setVisibility(View.GONE);
        showexbtn = rootview.findViewById(R.id.showexbtn);
        showwj = rootview.findViewById(R.id.showwj);
        pxnrbtn = rootview.findViewById(R.id.pxnrbtn);
        pxsjbtn = rootview.findViewById(R.id.pxsjbtn);
        khsmbtn = rootview.findViewById(R.id.khsmbtn);

        joinwenj = rootview.findViewById(R.id.joinwenj);
        joinexam = rootview.findViewById(R.id.joinexam);


        showexbtn.setVisibility(View.GONE);
        showwj.setVisibility(View.GONE);

        // Tells RecyclerView that adapter changes do not alter its own size, which lets it skip a
        // full relayout on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        // The adapter is attached before loaddata runs, so the later notifyDataSetChanged has a
        // target.
        adapter = new CourseAdapter();

        recyclerView.setAdapter(adapter);

        getArguments();

        initTopBar();

        // Both requests run at once and may complete in either order. This is harmless because
        // they write to separate views.
        loaddata();
        loadpass();
        return rootview;
    }

    /**
     * Requests the user archive and writes the two hour values and the pass status into the header
     * views.
     */
    private void loadpass() {
        if (recyclerView.getVisibility() == View.GONE) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        Map<String, String> requestmap = new HashMap<>();
        JSONObject object = new JSONObject();
        object.put("appcustomeruuid", AppClient.APPUUID);
        object.put("a_t", 1);
        // The claims are a JSON object holding the app uuid and a_t = 1, signed by JWTUtil
        // together with AppClient.UID and the 600000L argument. The token is sent as the single
        // form value requestvalue.
        requestmap.put("requestvalue", JWTUtil.createJWT(AppClient.UID, object.toJSONString(), 600000L, null));
        // Work runs on the io scheduler and results arrive on the main thread, so onSuccess may
        // touch views directly.
        mCompositeSubscription.add(AppClient.getApiService().userArchives(requestmap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {

                    @Override
                    protected void onSuccess(JSONObject data) {
                        Double thematcclasscoursehour = data.getDouble("thematcclasscoursehour");
                        Double reachthematcclasscoursehour = data.getDouble("reachthematcclasscoursehour");
                        // Status 1 maps to the passed label in getstatus and 2 maps to the
                        // not-passed label. Which one is used depends only on how the two hour
                        // values compare.
                        if (reachthematcclasscoursehour <= thematcclasscoursehour) {
                            ispass.setText(getstatus(1));
                        } else {
                            ispass.setText(getstatus(2));
                        }
                        tcscore.setText(String.valueOf(reachthematcclasscoursehour));
                        hasscore.setText(String.valueOf(thematcclasscoursehour));
                    }

                }));
    }

    /**
     * Adds a back arrow that pops this fragment and sets the title to the app name.
     */
    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();

            }
        });

        mTopBar.setTitle(getString(R.string.app_name));
    }

    /**
     * Creates the fragment without an arguments bundle.
     */
    public static QMUIFragment newInstance() {
        return new ThematicClassStaticFragment();
    }

    /**
     * Fetches the thematic-class course list, converts each entry to CourseWarp and refreshes the
     * list.
     */
    private void loaddata() {
        if (recyclerView.getVisibility() == View.GONE) {
            recyclerView.setVisibility(View.VISIBLE);
        }

        Map<String, String> requestmap = new HashMap<>();
        JSONObject object = new JSONObject();
        object.put("appcustomeruuid", AppClient.APPUUID);
        object.put("a_t", 1);
        requestmap.put("requestvalue", JWTUtil.createJWT(AppClient.UID, object.toJSONString(), 600000L, null));
        mCompositeSubscription.add(AppClient.getApiService().thematcclasscourse(requestmap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<JSONObject>>() {

                    @Override
                    protected void onSuccess(List<JSONObject> data) {
                        // The three info buttons get their listeners only here, so they do nothing
                        // until the first successful response. Each later success replaces the
                        // earlier listeners.
                        pxsjbtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new QMUIDialog.MessageDialogBuilder(getActivity())
                                        .setTitle("培训时间")
                                        .setMessage("2021年1月1号 至 11月30日")
                                        .addAction("关闭", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                        khsmbtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new QMUIDialog.MessageDialogBuilder(getActivity())
                                        .setTitle("考核说明")
                                        .setMessage(kh)
                                        .addAction("关闭", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                        pxnrbtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new QMUIDialog.MessageDialogBuilder(getActivity())
                                        .setTitle("培训内容")
                                        .setMessage(nr)
                                        .addAction("关闭", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                        Picasso.get().load("https://www.cadre-learning.example/resources/thematicclass/images/banner1.jpg").into(imageview);
                        // courses is cleared before conversion. If toJavaObject throws part way
                        // through, the list stays empty rather than half-filled.
                        courses.clear();
                        List<CourseWarp> thiscoures = new ArrayList<>();
                        for (int i = 0; i < data.size(); i++) {
                            thiscoures.add(data.get(i).toJavaObject(CourseWarp.class));
                        }
                        courses.addAll(thiscoures);
                        // A full refresh, because the whole list was replaced.
                        adapter.notifyDataSetChanged();

                    }

                }));

    }


    /**
     * Null gives "0". Otherwise intValue truncates toward zero, so 7.8 gives "7" and -2.5 gives
     * "-2".
     */
    private String getscore(Double score) {
        if (score == null) {
            return "0";
        }
        return String.valueOf(score.intValue());
    }

    /**
     * Only the value 1 yields the passed label. Null, 2 and any other number yield the not-passed
     * label.
     */
    private String getstatus(Integer status) {
        if (status == null) {
            return "未通过";
        }
        if (status == 1) {
            return "已通过";
        }
        return "未通过";
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }

    /**
     * Renders courses from the outer list. Each row shows the name, hours, duration and progress,
     * and tapping a row opens the course.
     */
    public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseItemViewHolder> {
        @Override
        public CourseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tc_course_item,
                    parent,
                    false);
            final CourseItemViewHolder viewHolder = new CourseItemViewHolder(view);
            // The listener is created once per holder and reads viewHolder.id at click time, so it
            // always opens whichever course was last bound to that holder. The bundle carries the
            // course id as cid and ztb = 1.
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("cid", viewHolder.id);
                    bundle.putInt("ztb", 1);
                    BaseFragment fragment = LearnCourseFragment.newInstance(bundle);
                    startFragment(fragment);
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(CourseItemViewHolder holder, int position) {
            holder.coursename.setText(courses.get(position).getCourse().getName());
            // Stored on the holder for the click listener created in onCreateViewHolder.
            holder.id = courses.get(position).getCourse().getId();

            // String concatenation turns a null value into the text "null" instead of throwing.
            String totalscore = courses.get(position).getCourse().getTotalscore() + "";
            holder.szly.setText("学时:" + totalscore);

            String courselen = courses.get(position).getCourse().getCourselen();
            // A null or empty duration hides xxrs. Otherwise DateTimeUtils.formattime formats the
            // value and the result is prefixed with the duration label.
            if (courselen != null && !"".equals(courses.get(position).getCourse().getCourselen())) {

                String time = DateTimeUtils.formattime(courses.get(position).getCourse().getCourselen());

                holder.xxrs.setText("时长:" + time);
            } else {
                holder.xxrs.setVisibility(View.GONE);
            }
            // Progress rules: null counts as 0 and hides the badge. Values 1 to 99 show the
            // percentage, for example 45 gives "已学习:45%" on the theme_2 colour. 100 or more, and
            // any negative value, fall to the else branch, which shows "完成" on blue.
            Integer precent = courses.get(position).getPrecent();
            if (precent == null) {
                precent = 0;
            }
            if (precent == 0) {
                holder.status.setVisibility(View.GONE);
            } else if (precent > 0 && precent < 100) {
                holder.status.setText("已学习:" + precent + "%");
                holder.status.setBackgroundColor(getResources().getColor(R.color.app_color_theme_2));
            } else {
                holder.status.setText("完成");
                holder.status.setBackgroundColor(getResources().getColor(R.color.app_color_blue));
            }


        }

        @Override
        public int getItemCount() {
            return courses.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets its own view type, so RecyclerView's pool only reuses a holder
            // for the same position it was created for.
            return position;
        }

        /**
         * Caches the row's subviews. id stays null until onBindViewHolder sets it.
         */
        public class CourseItemViewHolder extends RecyclerView.ViewHolder {
            TextView coursename;
            TextView szly;
            TextView xxrs;
            TextView status;
            View selfview;
            String id;

            public CourseItemViewHolder(View itemView) {
                super(itemView);
                selfview = itemView;
                coursename = itemView.findViewById(R.id.coursename);
                szly = itemView.findViewById(R.id.szly);
                xxrs = itemView.findViewById(R.id.xxrs);
                status = itemView.findViewById(R.id.status);

            }
        }
    }


    /**
     * A two-row accordion where selectedItem holds the index of the one expanded row, or
     * UNSELECTED (-1) when none is open. The RecyclerView passed in is used to find the holder of
     * the currently open row.
     */
    private class ExplainAdapter extends RecyclerView.Adapter<ExplainAdapter.ViewHolder> {

        private static final int UNSELECTED = -1;

        private RecyclerView recyclerView;
        private int selectedItem = UNSELECTED;

        public ExplainAdapter(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ExplainAdapter.ViewHolder holder, int position) {
            holder.bind();

        }

        @Override
        public int getItemCount() {
            // Fixed at two rows: content and assessment.
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {

            private ExpandableLayout expandableLayout;
            private TextView content;
            private TextView expandButton;
            View expbtn;

            public ViewHolder(View itemView) {
                super(itemView);

                expandableLayout = itemView.findViewById(R.id.expandable_layout);
                // The overshoot interpolator makes expand and collapse animations go slightly past
                // their end before settling. The holder itself receives expansion updates to drive
                // scrolling.
                expandableLayout.setInterpolator(new OvershootInterpolator());
                expandableLayout.setOnExpansionUpdateListener(this);
                expandButton = itemView.findViewById(R.id.expand_button);
                expbtn = itemView.findViewById(R.id.expbtn);
                expbtn.setOnClickListener(this);
                content = itemView.findViewById(R.id.content);
            }

            /**
             * Sets the title and body for row 0 or 1 and restores the expanded state from
             * selectedItem. Passing false skips the animation, so rebinding a row does not replay
             * it.
             */
            public void bind() {
                int position = getAdapterPosition();
                boolean isSelected = position == selectedItem;
                if (position == 0) {
                    expandButton.setText("培训内容");
                    content.setText(nr);
                    expandButton.setSelected(isSelected);
                    expandableLayout.setExpanded(isSelected, false);
                }
                if (position == 1) {
                    expandButton.setText("考核说明");
                    expandButton.setSelected(isSelected);
                    content.setText(kh);

                    expandableLayout.setExpanded(isSelected, false);
                }

            }

            @Override
            public void onClick(View view) {
                // First collapses the row that is currently open. findViewHolderForAdapterPosition
                // returns null when selectedItem is -1 or that row is off screen, and in either
                // case nothing is collapsed here.
                ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(selectedItem);
                if (holder != null) {
                    holder.expandButton.setSelected(false);
                    holder.expandableLayout.collapse();
                }

                int position = getAdapterPosition();
                // Toggle rule, for example: with row 0 open, tapping row 1 collapses 0, expands 1
                // and sets selectedItem to 1. Tapping row 1 again only collapses it and resets
                // selectedItem to -1.
                if (position == selectedItem) {
                    selectedItem = UNSELECTED;
                } else {
                    expandButton.setSelected(true);
                    expandableLayout.expand();
                    selectedItem = position;
                }
            }

            @Override
            public void onExpansionUpdate(float expansionFraction, int state) {
                // While a row is expanding, it is scrolled into view so the growing content stays
                // visible.
                if (state == ExpandableLayout.State.EXPANDING) {
                    recyclerView.smoothScrollToPosition(getAdapterPosition());
                }
            }
        }

    }

}
