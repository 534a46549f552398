/*
 * Lists the user's exam activities and lets them start or retake one. On every resume it downloads
 * a rules text with OkHttp into `msg`, which the readme dialog shows, and requests the first page
 * of exams through the signed API into `courses`, which the adapter binds row by row. Tapping a
 * row first checks the row's time window stored at bind time. It then asks the server for the exam
 * detail and either opens ExamAnswerFragment with that row's ids or toasts whether the exam was
 * passed. Every Rx subscription is added to mCompositeSubscription.
 */
package com.zalvafen.ahgbjyv2.fragment.exam;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.fragment.LoginFragment;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ActivityAnserFragment extends BaseFragment {


    RecyclerView recyclerView;
    ExamListAdapter adapter;//主适配器
    QMUIEmptyView emptyView;
    QMUIRoundButton readme;
    /**
     * Rules text for the readme dialog. It stays empty until loadmemo's request returns, so
     * tapping readme before then shows an empty message.
     */
    String msg = "";


    public static ActivityAnserFragment newInstance() {

        return new ActivityAnserFragment();
    }

    @Override
    public void onResume() {
        // Both loads rerun on each resume, so coming back from an exam refreshes the rules text
        // and the list.
        loadmemo();
        loadData();
        super.onResume();
    }

    /**
     * Builds a new client on each call, with retries and 120-second connect, read and write
     * timeouts. onResponse runs on OkHttp's background thread and stores the body into msg
     * whatever the HTTP status.
     */
    private void loadmemo() {
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();

        //客户端发送请求
        client.newCall(new Request.Builder().url("https://www.exam-portal.example/resources/fileinfos/aemsg.json").get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls this only for transport failures such as no connection or a
                // timeout; an error status still arrives in onResponse.
                ToastUtils.showToast("考试说明读取失败,请询问管理员。");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //获取返回数据(字符串)
                msg = response.body().string();
            }
        });
    }

    @Override
    protected View onCreateView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.fragment_exam_activityanswer, null);
        recyclerView = v.findViewById(R.id.recyclerView);
        emptyView = v.findViewById(R.id.emptyView);//空数据视图
        // The empty view starts hidden and is shown only when a load returns an object with no
        // keys.
        emptyView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);//保持大小一致，优化性能
        readme = v.findViewById(R.id.readme);
        readme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(getActivity());
                // Any literal backslash-n pairs in the downloaded text become real line breaks
                // before display.
                builder.setTitle("答题规则")
                        .setMessage(msg.replace("\\n", "\n")
                        )
                        .addAction("关闭", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        //设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        //设置适配器
        adapter = new ExamListAdapter();
        recyclerView.setAdapter(adapter);
        return v;
    }

    /**
     * Created on the first load and reused by later loads, so repeated resumes do not build new
     * dialogs.
     */
    QMUITipDialog loading = null;

    /**
     * page stays at 1 here, so every load takes the first-page branch in onSuccess and replaces
     * the whole list.
     */
    int page = 1;

    /**
     * Holds the subscriptions from list loads and from row taps.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Exam objects in server order; the adapter reads them by position.
     */
    private List<JSONObject> courses = new ArrayList<>();

    private void loadData() {
        if (loading == null) {
            loading = new QMUITipDialog.Builder(getContext())
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord("正在加载...")
                    .create();
        }
        loading.show();
        // The payload holds the page number, a_t and the app uuid. It is passed through
        // JWTUtil.createJWT and sent as the single requestvalue form field.
        Map<String, String> map = new HashMap<>();
        JSONObject object = new JSONObject();
        object.put("pagenum", page);
        object.put("a_t", 1);
        object.put("appcustomeruuid", AppClient.APPUUID);
        String requestJson = JWTUtil.createJWT(AppClient.UID, object.toJSONString(), 600000L, null);
        map.put("requestvalue", requestJson);
        Subscription subscription = AppClient.getApiService().myExamqt(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject t) {
                        loading.dismiss();
                        // Brings the list back in case an earlier empty result hid it.
                        if (recyclerView.getVisibility() == View.GONE) {
                            emptyView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        // On the first page the old rows are cleared before new ones are appended,
                        // so a resume does not duplicate exams.
                        if (page == 1) {
                            courses.clear();
                            adapter.notifyDataSetChanged();
                        }
                        // Only an object with no keys at all counts as empty. A response such as
                        // {"exam":[]} keeps the list visible but shows no rows.
                        if (t.size() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        // Rows are appended in array order, and the adapter is notified after each
                        // one.
                        if (t.containsKey("exam")) {
                            JSONArray jsonArray = t.getJSONArray("exam");
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                courses.add(jsonObject);
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }

                    @Override
                    protected void onFailure(ResultResponse tResultResponse) {
                        //response error
                        loading.dismiss();
                        // Result code 4 sends the user to the login screen; other failure codes
                        // only close the loading dialog.
                        if (tResultResponse.code == 4) {
                            startFragment(LoginFragment.newInstance(null));
                        }
                    }

                    @Override
                    protected void onError() {
                        loading.dismiss();
                    }
                });
        mCompositeSubscription.add(subscription);

    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }

    /**
     * 列表适配器
     */
    private class ExamListAdapter extends RecyclerView.Adapter<ExamListAdapter.ExamItemViewHolder> {

        /**
         * The click listener is attached once per holder and reads the holder's fields at click
         * time, so it acts on the row most recently bound to it.
         */
        @Override
        public ExamItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.examlist_itemview, viewGroup, false);
            ExamItemViewHolder viewHolder = new ExamItemViewHolder(view);
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // timeout was set by checkTimeOut in onBindViewHolder; a blocked row never
                    // reaches the server.
                    if (viewHolder.timeout) {
                        ToastUtils.showToast("考试时间不在时间范围内");
                        return;
                    }
                    // The detail request is signed the same way as the list request, with this
                    // row's examid.
                    Map<String, String> map = new HashMap<>();
                    JSONObject object = new JSONObject();
                    object.put("appcustomeruuid", AppClient.APPUUID);
                    object.put("examid", viewHolder.examid);
                    object.put("a_t", 1);
                    String requestJson = JWTUtil.createJWT(AppClient.UID, object.toJSONString(), 600000L, null);
                    map.put("requestvalue", requestJson);
                    Subscription subscription = AppClient.getApiService().myexamdetail(map)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SubscriberCallBack<JSONObject>() {
                                @Override
                                protected void onSuccess(JSONObject t) {
                                    //是否可以重考
                                    Integer examreexamcount = t.getJSONObject("exam").getInteger("reexamcount");
                                    Integer userreexamcount = t.getJSONObject("examuser").getInteger("reexamcount");
                                    Float userscore = t.getJSONObject("examuser").getFloat("scores");
                                    Float examreexamlimit = t.getJSONObject("exam").getFloat("reexamlimit");
                                    // A missing reexamlimit becomes 100, so any score below 100
                                    // allows a retake.
                                    examreexamlimit = examreexamlimit == null ? 100 : examreexamlimit;
                                    Float passscore = t.getJSONObject("examuser").getFloat("passscore");
                                    // With reexamcount -1 the user may retake while the score is
                                    // below the limit. With 0 retakes are never allowed. Otherwise
                                    // the user's retake count must also be below the exam's.
                                    // Example: exam count 3, user count 2, limit 100, score 80
                                    // gives true, and a user count of 3 gives false.
                                    boolean reexam = (examreexamcount == -1 && examreexamlimit > userscore) || (examreexamcount == 0 ? false : (userreexamcount >= examreexamcount ? false : (examreexamlimit > userscore)));
                                    if (reexam) {
                                        // The bundle carries this row's ids, name and remaining
                                        // time to ExamAnswerFragment.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("examuseriid", viewHolder.iid);
                                        bundle.putString("examid", viewHolder.examid);
                                        bundle.putString("name", viewHolder.examname.getText().toString());
                                        bundle.putString("len", viewHolder.elen);
                                        bundle.putString("examCreateId", viewHolder.examCreateId);
                                        bundle.putString("paperid", viewHolder.paperid);
                                        startFragment(ExamAnswerFragment.newInstance(bundle));
                                    } else {
                                        // A score equal to the pass score counts as passed, as in
                                        // ExamResultFragment.
                                        if (userscore < passscore) {
                                            ToastUtils.showToastLong("考试未通过");
                                        } else {
                                            ToastUtils.showToastLong("考试已通过");
                                        }
                                    }

                                }
                            });
                    // Tracked with the list subscriptions in the same composite.
                    mCompositeSubscription.add(subscription);

                }
            });
            return viewHolder;
        }

        //判断活动是否在时间内
        private boolean checkTimeOut(JSONObject data) {
            // Returns true when the row must be blocked. A date that is null or does not match the
            // pattern makes parse throw, which clears canExam and blocks the row.
            boolean canExam = true;
            String edt = data.getString("edt");
            String sdt = data.getString("sdt");
            // sdt and edt must use this exact pattern, for example 2020-01-01 08:00:00. A new
            // formatter is made on each call.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                canExam &= !DateTimeUtils.belongCalendar(new Date(), sdf.parse(edt));
            } catch (Exception e) {
                e.printStackTrace();
                canExam = false;
            }
            try {
                canExam &= !DateTimeUtils.belongCalendar(sdf.parse(sdt), new Date());
            } catch (Exception e) {
                e.printStackTrace();
                canExam = false;
            }

            // Inverts canExam, so true here means "not allowed". That result labels the row
            // "活动未开始" and blocks taps.
            return !(canExam == true);
        }


        @Override
        public void onBindViewHolder(ExamItemViewHolder viewHolder, int i) {
            // Colors are reset on every bind before the status text is chosen.
            viewHolder.examname.setTextColor(Color.parseColor("#808080"));
            viewHolder.examstats.setTextColor(getResources().getColor(R.color.white));
            viewHolder.examstats.setBackgroundColor(getResources().getColor(R.color.gray_active_icon));
            Integer type = courses.get(i).getInteger("type");
            viewHolder.uscore.setText(courses.get(i).getString("scores"));
            // The assignment inside the condition stores the result on the holder for the click
            // listener to read.
            if ((viewHolder.timeout = checkTimeOut(courses.get(i)))) {//判断活动是否进行中
                viewHolder.examstats.setText("活动未开始");
            } else {
                // Only types 1, 2 and 3 set a status label; any other value leaves the text
                // unchanged.
                if (type == 1) {
                    viewHolder.examstats.setText("进行中");

                } else if (type == 2) {
                    viewHolder.examstats.setText("未通过");
                } else if (type == 3) {
                    viewHolder.examstats.setText("已通过");
                }
            }
            viewHolder.cid = courses.get(i).getString("cid");//课程cid
            viewHolder.per = courses.get(i).getInteger("precent");
            viewHolder.examname.setText(courses.get(i).getString("examname"));
            viewHolder.examscore.setText("" + courses.get(i).getString("sumscore"));
            viewHolder.passscore.setText("" + courses.get(i).getString("passscore"));
            // Integer division by 60: a timelen of 5400 shows "90分钟" and 90 shows "1分钟".
            viewHolder.examlen.setText((courses.get(i).getInteger("timelen") / 60 + "分钟"));
            // These ids are copied onto the holder so that the click handler can send them without
            // looking the row up again.
            viewHolder.iid = courses.get(i).getString("iid");
            viewHolder.examid = courses.get(i).getString("examId");
            viewHolder.elen = courses.get(i).getString("surplustime");
            viewHolder.paperid = courses.get(i).getString("paperid");
            viewHolder.examCreateId = courses.get(i).getString("examCreateId");
        }


        @Override
        public int getItemCount() {
            return ActivityAnserFragment.this.courses.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every position gets its own view type, so RecyclerView reuses a holder only for the
         * position it was created for.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public class ExamItemViewHolder extends RecyclerView.ViewHolder {
            View selfview;
            TextView examname, examscore, examlen, examstats, passscore, uscore;
            Integer per;
            String cid, iid, examid, ename, elen, paperid, examCreateId;
            /**
             * Set on every bind; while true, taps on the row are refused.
             */
            boolean timeout;

            public ExamItemViewHolder(View itemView) {
                super(itemView);
                selfview = itemView;
                examname = itemView.findViewById(R.id.examname);
                examstats = itemView.findViewById(R.id.examstats);
                examscore = itemView.findViewById(R.id.examscore);
                passscore = itemView.findViewById(R.id.passscore);
                examlen = itemView.findViewById(R.id.examlen);
                uscore = itemView.findViewById(R.id.uscore);

            }
        }
    }

}
