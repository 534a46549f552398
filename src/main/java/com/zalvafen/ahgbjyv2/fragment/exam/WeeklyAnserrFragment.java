/*
 * Shows the current user's weekly quiz list and sends a tap on a row to either an answer screen or
 * a result screen. Each time the fragment resumes, or the user pulls to refresh, loadData shows a
 * shared loading dialog, asks the parent OtherExamFragment to reload its statistics, and posts a
 * signed request for type 4 exams. The response's courseexam array is grouped by each entry's
 * mzyddate into one list section per value, and each row is marked ended, unanswered or answered
 * with a star rating. Tapping a row checks the network and the start and end times, then fetches
 * the exam detail before opening the next screen.
 */
package com.zalvafen.ahgbjyv2.fragment.exam;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.fragment.LoginFragment;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;
import com.zalvafen.ahgbjyv2.utils.NetWork;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class WeeklyAnserrFragment extends BaseFragment {
    QMUIGroupListView mGroupListView;
    RefreshLayout refreshLayout;
    QMUIRoundButton readme;
    /**
     * Created on the first load and reused after that; each of the three request callbacks
     * dismisses it, so it never stays on screen after a request ends.
     */
    QMUITipDialog loading = null;
    /**
     * Sent as pagenum in the list request; a pull to refresh sets it back to 1 before reloading.
     */
    int page = 1;

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    public static BaseFragment newInstance() {
        return new WeeklyAnserrFragment();
    }

    /**
     * Holds both the list request and every detail request started from a row tap.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_exam_weekly, null);
        mGroupListView = view.findViewById(R.id.groupListView);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        readme = view.findViewById(R.id.readme);
        // The rules dialog is static text with a single close action; it does not depend on the
        // loaded data.
        readme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new QMUIDialog.MessageDialogBuilder(getActivity()).setTitle("答题规则")
                        .setMessage("每周一答每次设置5道题，均为题库中随机抽取的试题。学员每周可参与1次，答题正确率达80%以上可以获得0.2学时，全年封顶5学时。").addAction("关闭", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        //禁止上拉加载更多
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Resetting to the first page keeps a refresh from asking for whatever page was
                // last requested.
                page = 1;
                loadData();
            }
        });
        return view;
    }

    private void loadData() {
        if (loading == null) {
            loading = new QMUITipDialog.Builder(getContext())
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord("正在加载...")
                    .create();
        }
        loading.show();
        ((OtherExamFragment) getParentFragment()).loadstatistics();
        Map<String, String> map = new HashMap<>();
        JSONObject object = new JSONObject();
        object.put("pagenum", page);
        object.put("a_t", 1);
        object.put("appcustomeruuid", AppClient.APPUUID);
        object.put("type", 4);
        // The whole payload is serialized to a JSON string and signed into a token with
        // AppClient.UID, and it is sent as the single requestvalue parameter.
        map.put("requestvalue", JWTUtil.createJWT(AppClient.UID, object.toJSONString(), 600000L, null));
        mCompositeSubscription.add(AppClient.getApiService()
                .getotherExam(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject response) {
                        // A response without courseexam leaves the old rows in place, because the
                        // list is only cleared inside this branch.
                        if (response.containsKey("courseexam")) {
                            JSONArray array = response.getJSONArray("courseexam");
                            // Clearing first makes a reload replace the sections instead of adding
                            // a second copy after the existing ones.
                            mGroupListView.removeAllViews();
                            addExam(array);
                        }
                        // Each callback ends both the pull-to-refresh spinner and the loading
                        // dialog, or one of them would stay visible.
                        refreshLayout.finishRefresh();
                        loading.dismiss();
                    }

                    @Override
                    protected void onFailure(ResultResponse errorResponse) {
                        // The dialog and refresh indicator are closed, and for code 4 the login
                        // screen is opened.
                        refreshLayout.finishRefresh();
                        loading.dismiss();
                        if (errorResponse.code == 4) {
                            startFragment(LoginFragment.newInstance(null));
                        }
                    }

                    @Override
                    protected void onError() {
                        // A network-level error only closes the indicators and does not open the
                        // login screen.
                        refreshLayout.finishRefresh();
                        loading.dismiss();
                    }
                }));
    }

    private void addExam(JSONArray array) {
        // The LinkedHashMap backing keeps sections in the order each mzyddate value first appears;
        // entries with keys A, B, A give section A with two rows, then section B with one.
        JSONObject object = new JSONObject(new LinkedHashMap<>());
        for (int i = 0; i < array.size(); i++) {
            JSONObject arrayJSONObject = array.getJSONObject(i);
            String key = arrayJSONObject.getString("mzyddate");
            if (object.containsKey(key)) {
                object.getJSONArray(key).add(arrayJSONObject);
            } else {
                JSONArray dateExams = new JSONArray();
                dateExams.add(arrayJSONObject);
                object.put(key, dateExams);
            }
        }
        for (String key : object.keySet()) {
            JSONArray jsonArray = object.getJSONArray(key);
            QMUIGroupListView.Section section = QMUIGroupListView.newSection(getContext());
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject e = jsonArray.getJSONObject(i);
                // Worked out once while the list is built and captured by the click listener, so a
                // row stays in this state until the next reload.
                boolean ended = checkTimeOut(e);
                QMUICommonListItemView commonListItemView = mGroupListView.createItemView(e.getString("examname"));
                // Set to custom first, then changed to a chevron in the ended and unanswered
                // branches, so only answered rows keep the custom accessory that holds the rating
                // bar.
                commonListItemView.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CUSTOM);
                commonListItemView.setOrientation(QMUICommonListItemView.VERTICAL);
                if (ended) {
                    commonListItemView.setDetailText("已结束");
                    commonListItemView.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
                } else {
                    // A value of 0 means unanswered; an entry with no type would throw here,
                    // because the Integer is unboxed for the comparison.
                    if (e.getInteger("type") == 0) {
                        commonListItemView.setDetailText("未做答");
                        commonListItemView.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
                    } else {
                        commonListItemView.setDetailText("已做答");
                        MaterialRatingBar ratingBar = new MaterialRatingBar(getContext(), null, android.R.attr.ratingBarStyleSmall);
                        ratingBar.setIsIndicator(true);
                        ratingBar.setNumStars(5);
                        // Stars come from the entry's scores through getstart, and the bar is
                        // display only.
                        ratingBar.setRating(getstart(e));
                        ratingBar.setClickable(false);
                        commonListItemView.addAccessoryCustomView(ratingBar);
                    }
                }
                commonListItemView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.p_ks));
                section.addItemView(commonListItemView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!NetWork.checkNetWork(getContext())) {
                            ToastUtils.showToast("没有联网,请使用离线课程功能");
                            return;
                        }
                        // The start check runs before the end check, so a row whose start has not
                        // been reached gets the "not started" message even if it is also marked
                        // ended.
                        if (DateTimeUtils.compareNow(e.getString("sdt"))) {
                            ToastUtils.showToast("活动尚未开始,请稍后重试...");
                        } else if (ended) {
                            ToastUtils.showToast("活动已结束");
                        } else {
                            Map<String, String> map = new HashMap<>();
                            JSONObject object = new JSONObject();
                            object.put("appcustomeruuid", AppClient.APPUUID);
                            object.put("examid", e.getString("examId"));
                            object.put("a_t", 1);
                            map.put("requestvalue", JWTUtil.createJWT(AppClient.UID, object.toJSONString(), 600000L, null));
                            mCompositeSubscription.add(AppClient.getApiService()
                                    .myexamdetail(map)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new SubscriberCallBack<JSONObject>() {
                                        @Override
                                        protected void onSuccess(JSONObject response) {
                                            // Stays null if the detail has no
                                            // examUserMarkScoreList or the list is empty;
                                            // otherwise the first mark's iid is passed on.
                                            String resultid = null;
                                            if (response.containsKey("examUserMarkScoreList")) {
                                                JSONArray markScoreList = response.getJSONArray("examUserMarkScoreList");
                                                if (markScoreList.size() > 0) {
                                                    resultid = markScoreList.getJSONObject(0).getString("iid");
                                                }
                                            }
                                            // Types above 1 open the result screen with the mark
                                            // id, and types 0 and 1 open the answer screen with
                                            // the data needed to take the exam.
                                            if (e.getInteger("type") > 1) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("examid", e.getString("examId"));
                                                bundle.putString("markid", resultid);
                                                bundle.putString("examuseriid", e.getString("iid"));
                                                startFragment(OtherExamResultFragment.newInstance(bundle));
                                            } else {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("examuseriid", e.getString("iid"));
                                                bundle.putString("examid", e.getString("examId"));
                                                bundle.putString("name", e.getString("examname"));
                                                // The remaining time is passed on as a string under
                                                // len, as the list entry gives it.
                                                bundle.putString("len", e.getString("surplustime"));
                                                bundle.putString("examCreateId", e.getString("examCreateId"));
                                                bundle.putString("paperid", e.getString("paperid"));
                                                bundle.putBoolean("other", true);
                                                startFragment(ExamAnswerFragment.newInstance(bundle));
                                            }
                                        }
                                    }));
                        }
                    }
                });
            }
            // Each hyphen in the group key is replaced, so a key such as X-Y gives the title
            // suffix X年Y月.
            section.setTitle("每周一答-" + key.replace("-", "年") + "月").addTo(mGroupListView);
        }
    }

    private boolean checkTimeOut(JSONObject object) {
        String edt = object.getString("edt");
        // Only the date part of the pattern is parsed, and parse stops at the end of the pattern,
        // so an edt with a time appended still parses to midnight of that day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return DateTimeUtils.belongCalendar(new Date(), sdf.parse(edt));
        } catch (Exception e) {
            e.printStackTrace();
            // A missing or unparseable edt counts as not ended, so the row is shown as open.
            return false;
        }
    }

    private float getstart(JSONObject e) {
        // Scores map to stars in bands of 20: 0 gives 0, 35 gives 2, 80 gives 4 and 80.5 gives 5;
        // an entry with no scores gives 0.
        if (e.containsKey("scores")) {
            float score = e.getFloatValue("scores");
            if (score == 0) {
                return 0f;
            } else if (score > 0 && score <= 20) {
                return 1f;
            } else if (score > 20 && score <= 40) {
                return 2f;
            } else if (score > 40 && score <= 60) {
                return 3f;
            } else if (score > 60 && score <= 80) {
                return 4f;
            } else {
                return 5f;
            }
        } else {
            return 0f;
        }
    }

    private void addPkView() {
        // Appends a single-row competition section whose tap only shows a no-network toast or a
        // "not yet available" toast.
        QMUICommonListItemView commonListItemView = mGroupListView.createItemView("在线竞赛对战");
        commonListItemView.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        commonListItemView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.pkicon));
        QMUIGroupListView.Section section = QMUIGroupListView.newSection(getContext());
        section.setTitle("竞赛答题").addItemView(commonListItemView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetWork.checkNetWork(getContext())) {
                    ToastUtils.showToast("没有联网,请使用离线课程功能");
                    return;
                }
                ToastUtils.showToast("功能暂未开放");
            }
        }).addTo(mGroupListView);
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }
}
