/*
 * Shows the user's exams as a paged list with pull-to-refresh and drag-to-load-more, and opens the
 * exam answer screen for a row that may be taken. Refresh resets page to 1 and load-more raises
 * it, and both call loadData, which signs the request and subscribes on an IO thread with results
 * delivered on the main thread. Responses are appended to the shared courses list that
 * ExamListAdapter reads by position; page 1 clears it first, and a failed fetch rolls page back.
 * Every request is held in one CompositeSubscription that onDestroy unsubscribes.
 */
package com.zalvafen.ahgbjyv2.fragment.personal;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.fragment.LoginFragment;
import com.zalvafen.ahgbjyv2.fragment.exam.ExamAnswerFragment;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MyExamFragment extends BaseFragment {
    QMUIEmptyView emptyView;
    RecyclerView recyclerView;
    RefreshLayout refreshLayout;
    /**
     * Created lazily on the first loadData call and reused for every later request.
     */
    QMUITipDialog loading = null;
    ExamListAdapter adapter;

    /**
     * One-based page number sent as pagenum; load-more raises it before requesting, and onFailure
     * or onError lowers it again.
     */
    int page = 1;

    /**
     * Collects every request subscription so onDestroy can cancel them all at once.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    QMUITopBar mTopBar;


    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_exam,null);

        mTopBar = view.findViewById(R.id.topbar);
        recyclerView = view.findViewById(R.id.recyclerView);
        emptyView = view.findViewById(R.id.emptyView);
        // Stays hidden until a response arrives that has no keys at all.
        emptyView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);

        refreshLayout = view.findViewById(R.id.refreshLayout);
        // With auto load-more off, the next page is fetched only when the user drags past the end
        // of the list.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                page = 1;
                loadData();

            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);

        adapter = new ExamListAdapter();

        recyclerView.setAdapter(adapter);
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Raised before loadData so the request asks for the following page, e.g. after
                // page 1 the call sends pagenum 2.
                page++;
                loadData();
            }
        });
        initTopBar();

        loadData();

        return view;
    }

    /**
     * Rows accumulated across pages; the adapter reads it by position, so every change here is
     * followed by notifyDataSetChanged.
     */
    private List<JSONObject> courses = new ArrayList<>();

    private void loadData(){
        if (loading == null)
            loading = new QMUITipDialog.Builder(getContext()).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord("正在加载...")
                    .create();
        loading.show();

        Map<String,String> data = new HashMap<>();

        JSONObject requestvalue = new JSONObject();
        // The whole body is serialized and passed to JWTUtil.createJWT together with
        // AppClient.UID, and the returned string is the only value sent, under the key
        // requestvalue.
        requestvalue.put("pagenum",page);
        requestvalue.put("a_t",1);
        requestvalue.put("appcustomeruuid",AppClient.APPUUID);

        data.put("requestvalue",JWTUtil.createJWT(AppClient.UID,requestvalue.toJSONString(),1000 * 60 * 10,null));

        mCompositeSubscription.add(AppClient.getApiService().getMyExam(data).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SubscriberCallBack<JSONObject>() {
            @Override
            protected void onSuccess(JSONObject response) {
                loading.dismiss();
                // An earlier empty response may have hidden the list, so it is shown again before
                // new rows are added.
                if (recyclerView.getVisibility() == View.GONE){
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Page 1 means the first load or a pull-to-refresh: old rows are dropped before
                // appending, the refresh animation ends, and load-more is re-enabled in case a
                // short page had turned it off.
                if (page == 1){
                    courses.clear();
                    adapter.notifyDataSetChanged();
                    refreshLayout.finishRefresh();
                    refreshLayout.setEnableLoadMore(true);
                }
                // size() counts top-level keys, so the empty view appears only for an object with
                // no keys, not for an empty courseexam array.
                if (response.size() == 0){
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                // New rows are appended after the existing ones in the order the server sent them.
                if (response.containsKey("courseexam")) {
                    JSONArray jsonArray = response.getJSONArray("courseexam");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        courses.add(jsonObject);
                    }
                    adapter.notifyDataSetChanged();
                }

                JSONArray courseexam = response.getJSONArray("courseexam");
                // Fewer than 10 rows marks the last page: a page of 7 shows the all-shown toast
                // and disables load-more, while exactly 10 leaves it on. A missing courseexam
                // array is handled the same way.
                if (courseexam == null || courseexam.size() < 10){
                    Toast.makeText(getContext(), "已显示所有考试", Toast.LENGTH_LONG).show();
                    adapter.notifyDataSetChanged();
                    refreshLayout.setEnableLoadMore(false);
                    refreshLayout.finishLoadMore();
                }else {
                    adapter.notifyDataSetChanged();
                    refreshLayout.finishLoadMore();
                }

            }

            @Override
            protected void onFailure(ResultResponse response) {
                loading.dismiss();
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                // Undoes load-more's increment so the next drag asks for the same page again; page
                // 1 is never lowered.
                if (page > 1){
                    page--;
                }
                // Server code 4 sends the user to the login screen.
                if (response.code.intValue() == 4){
                    startFragment(LoginFragment.newInstance(null));
                }
            }

            @Override
            protected void onError() {
                loading.dismiss();
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                // Same rollback as in onFailure, so a network error does not skip a page.
                if (page > 1){
                    page--;
                }
            }
        }));
    }

    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    public static BaseFragment newInstance()
    {
        return new MyExamFragment();
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCompositeSubscription.unsubscribe();
    }

    /**
     * Binds one row per courses entry; the item layout shows the exam name, a status label, the
     * total score, the pass score and the length.
     */
    private class ExamListAdapter extends RecyclerView.Adapter<ExamListAdapter.ExamItemViewHolder> {


        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemCount() {
            return courses.size();
        }

        @Override
        public int getItemViewType(int i) {
            // Returning the position makes every position its own view type, so a holder is only
            // recycled for the same position. The views hidden for a passed exam therefore never
            // stay hidden on another row.
            return i;
        }

        @NonNull
        @Override
        public ExamItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.examlist_itemview,parent,false);
            ExamItemViewHolder viewHolder = new ExamItemViewHolder(view);
            // The listener is attached once per holder and reads the holder's fields when clicked,
            // so it acts on the data that onBindViewHolder stored last.
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a row with precent 100 can start. A passed exam (ispass 1) just shows a
                    // toast; otherwise the holder's ids, name, remaining time and paper id are
                    // bundled for ExamAnswerFragment.
                    if (viewHolder.per == 100) {
                        if (viewHolder.ispass == 1){
                            ToastUtils.showToast("您已经通过考试");
                        }else {
                            Bundle bundle = new Bundle();
                            bundle.putString("examuseriid",viewHolder.iid);
                            bundle.putString("examid",viewHolder.examid);
                            bundle.putString("name",viewHolder.examname.getText().toString());
                            bundle.putString("len",viewHolder.elen);
                            bundle.putString("examCreateId",viewHolder.examCreateId);
                            bundle.putString("paperid",viewHolder.paperid);
                            startFragment(ExamAnswerFragment.newInstance(bundle));
                        }
                    } else {
                        ToastUtils.showToast("请完成学习后参加考试");
                    }
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull final ExamItemViewHolder viewHolder, int i) {
            // Type 3 is shown as passed: the name is greyed out and the length, score and
            // pass-score fields with their labels are hidden. Type 2 is shown as a retake. Any
            // other type only clears ispass.
            if (courses.get(i).getInteger("type") == 3){
                viewHolder.examstats.setText("已通过");
                viewHolder.ispass = 1;
                viewHolder.examname.setTextColor(Color.parseColor("#808080"));
                viewHolder.examstats.setTextColor(getResources().getColor(R.color.white));
                viewHolder.examstats.setBackgroundColor(getResources().getColor(R.color.gray_active_icon));
                viewHolder.examlen.setVisibility(View.GONE);
                viewHolder.examscore.setVisibility(View.GONE);
                viewHolder.passscore.setVisibility(View.GONE);
                viewHolder.texamlen.setVisibility(View.GONE);
                viewHolder.texamscore.setVisibility(View.GONE);
                viewHolder.tpassscore.setVisibility(View.GONE);
            } else if (courses.get(i).getInteger("type") == 2 ){
                viewHolder.examstats.setText("重新考试");
                viewHolder.ispass = 0;
                viewHolder.examname.setTextColor(Color.parseColor("#808080"));
                viewHolder.examstats.setTextColor(getResources().getColor(R.color.white));
                viewHolder.examstats.setBackgroundColor(getResources().getColor(R.color.gray_active_icon));

            } else {
                viewHolder.ispass = 0;

            }
            viewHolder.cid = courses.get(i).getString("cid");
            viewHolder.per = courses.get(i).getInteger("precent");
            viewHolder.examname.setText(courses.get(i).getString("examname"));
            viewHolder.examscore.setText(""+courses.get(i).getString("sumscore"));
            viewHolder.passscore.setText(""+courses.get(i).getString("passscore"));
            // timelen is divided by 60 with integer division and given the minutes label, e.g.
            // 5400 shows 90 and 90 shows 1.
            viewHolder.examlen.setText(courses.get(i).getInteger("timelen")/60 + "分钟" );
            viewHolder.iid = courses.get(i).getString("iid");
            viewHolder.examid = courses.get(i).getString("examId");
            // surplustime is passed on to the answer screen as len.
            viewHolder.elen = courses.get(i).getString("surplustime");
            viewHolder.paperid = courses.get(i).getString("paperid");
            viewHolder.examCreateId = courses.get(i).getString("examCreateId");


        }

        /**
         * Holds the row's views plus the row values copied in onBindViewHolder, which the click
         * handler reads.
         */
        public class ExamItemViewHolder extends RecyclerView.ViewHolder{
            View selfview;
            TextView examname;
            TextView examstats;

            TextView examscore;
            TextView texamscore;

            TextView passscore;
            TextView tpassscore;

            TextView examlen;
            TextView texamlen;

            String cid;
            String examid;
            String iid;
            Integer per;
            Integer ispass;

            String examCreateId;

            String ename;
            String elen;

            String paperid;

            public ExamItemViewHolder(View itemView) {
                super(itemView);
                selfview = itemView;
                examname = itemView.findViewById(R.id.examname);
                examstats = itemView.findViewById(R.id.examstats);
                examscore = itemView.findViewById(R.id.examscore);
                texamscore = itemView.findViewById(R.id.texamscore);
                passscore = itemView.findViewById(R.id.passscore);
                tpassscore = itemView.findViewById(R.id.tpassscore);
                examlen = itemView.findViewById(R.id.examlen);
                texamlen = itemView.findViewById(R.id.texamlen);

            }
        }
    }
}
