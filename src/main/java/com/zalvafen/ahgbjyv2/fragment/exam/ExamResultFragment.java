/*
 * Shows the result of one finished exam: a circular score gauge, a pass or fail message, and a
 * list of the questions with their correct options and the options the user picked. onCreateView
 * reads the exam ids from the fragment arguments, attaches the inner adapter to the list and calls
 * loadData. loadData makes two chained requests. The exam-detail reply fills the gauge and decides
 * pass or fail, and only inside that success callback is the result request sent. The result reply
 * is turned into one JSONObject per question in the shared questions list, which the adapter
 * renders, so the list is empty until the second reply arrives.
 */
package com.zalvafen.ahgbjyv2.fragment.exam;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIProgressBar;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ExamResultFragment extends BaseFragment {

    QMUITopBar mTopBar;
    QMUIProgressBar pb;
    RecyclerView recyclerView;
    ImageView flag;
    TextView msg;

    QuestionListAdapter adapter = null;
    String examid;
    String markid;
    String examuseriid;
    String courseid = null;
    /**
     * 1 means passed and 0 means failed. It starts from the "ispass" argument, but the exam-detail
     * reply overwrites it before the result callback reads it.
     */
    Integer ispass = 0;

    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    @Override
    protected View onCreateView() {
        // Requires arguments set as newInstance does. The keys read here ("cid", "ispass",
        // "examid", "markid", "examuseriid") must all be supplied by the caller, and the three ids
        // are sent in the requests made by loadData.
        Bundle arguments = getArguments();
        courseid = arguments.getString("cid");
        ispass = arguments.getInt("ispass");
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.fragment_exam_result, null);
        pb = (QMUIProgressBar) inflate.findViewById(R.id.circleProgressBar);
        recyclerView = (RecyclerView) inflate.findViewById(R.id.recyclerView);
        flag = (ImageView) inflate.findViewById(R.id.flag);
        mTopBar = (QMUITopBar) inflate.findViewById(R.id.topbar);
        msg = (TextView) inflate.findViewById(R.id.msg);
        this.examid = arguments.getString("examid");
        this.markid = arguments.getString("markid");
        this.examuseriid = arguments.getString("examuseriid");
        recyclerView = (RecyclerView) inflate.findViewById(R.id.recyclerView);
        // Tells the RecyclerView that adapter content changes do not alter its own size, so it can
        // skip re-measuring itself on updates.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new QuestionListAdapter();
        recyclerView.setAdapter(adapter);
        initTopBar();
        loadData();
        return inflate;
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
     * Holds one JSONObject per question, read by position in the adapter. The keys are oq (the
     * option array), subject, rightanswer, ua (the user's raw comma-separated option ids, absent
     * if unanswered), useranswer (the score-and-verdict label) and right (1 or 0).
     */
    private List<JSONObject> questions = new ArrayList<>();

    /**
     * Each payload is serialized and wrapped by JWTUtil.createJWT under the single "requestvalue"
     * form key. Work is subscribed on the io scheduler and observed on the main thread so the
     * callbacks can touch views, and each subscription goes into mCompositeSubscription.
     */
    private void loadData() {
        Map<String, String> map = new HashMap<>();
        JSONObject data = new JSONObject();
        data.put("appcustomeruuid", AppClient.APPUUID);
        data.put("examid", examid);
        data.put("a_t", 1);
        map.put("requestvalue", JWTUtil.createJWT(AppClient.UID, data.toJSONString(), 600000L, null));
        mCompositeSubscription.add(AppClient.getApiService()
                .myexamdetail(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(final JSONObject response) {
                        System.out.println(response);
                        Integer scores = response.getJSONObject("examuser").getInteger("scores");
                        // The gauge maximum is the exam's sumscore, so the arc shows scores as a
                        // fraction of the total. For example, 75 with a sumscore of 100 fills
                        // three quarters.
                        pb.setMaxValue(response.getJSONObject("examuser").getIntValue("sumscore"));
                        Integer passscore = response.getJSONObject("examuser").getInteger("passscore");
                        // A score equal to passscore counts as a pass. With passscore 60, a score
                        // of 60 gives ispass 1 and 59 gives 0.
                        if (scores >= passscore) {
                            ispass = 1;
                        } else {
                            ispass = 0;
                        }
                        pb.setProgress(scores);
                        // The generator ignores value and maxValue and re-reads scores from the
                        // reply as a float, so a score of 75 is labelled "75.0分" rather than the
                        // integer progress.
                        pb.setQMUIProgressBarTextGenerator(new QMUIProgressBar.QMUIProgressBarTextGenerator() {
                            @Override
                            public String generateText(QMUIProgressBar progressBar, int value, int maxValue) {
                                return response.getJSONObject("examuser").getFloat("scores") + "分";
                            }
                        });
                        Map<String, String> resultMap = new HashMap<>();
                        JSONObject resultData = new JSONObject();
                        resultData.put("appcustomeruuid", AppClient.APPUUID);
                        resultData.put("examid", examid);
                        resultData.put("examuseriid", examuseriid);
                        resultData.put("markid", markid);
                        resultData.put("a_t", 1);
                        resultMap.put("requestvalue", JWTUtil.createJWT(AppClient.UID, resultData.toJSONString(), 600000L, null));
                        // Nested inside the first success callback, so the result request is only
                        // sent after ispass has been decided from the detail reply. It also
                        // carries examuseriid and markid.
                        mCompositeSubscription.add(AppClient.getApiService()
                                .courseExamResult(resultMap)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new SubscriberCallBack<JSONObject>() {
                                    @Override
                                    protected void onSuccess(JSONObject result) {
                                        System.out.println(result);
                                        // Only the pass branch sets the flag image. The fail
                                        // branch changes only the text and the gauge text colour.
                                        if (ispass == 1) {
                                            pb.setTextColor(Color.parseColor("#00A8E1"));
                                            msg.setText("恭喜，您的考试已经通过");
                                            flag.setImageResource(R.mipmap.pass);
                                        } else {
                                            msg.setText("很遗憾，您的考试没有通过");
                                            pb.setTextColor(Color.parseColor("#FE6D4B"));
                                        }
                                        // If the reply has no "question" key, nothing is added and
                                        // the adapter is not notified, so the list stays empty.
                                        if (result.containsKey("question")) {
                                            JSONObject useranswer = result.getJSONObject("useranswer");
                                            JSONArray question = result.getJSONArray("question");
                                            for (int i = 0; i < question.size(); i++) {
                                                JSONObject q = question.getJSONObject(i).getJSONObject("question");
                                                JSONArray oq = question.getJSONObject(i).getJSONArray("answer");
                                                JSONObject data = new JSONObject();
                                                data.put("oq", oq);
                                                String qid = q.getString("id");
                                                data.put("subject", q.getString("name"));
                                                String rman = getright(q.getString("correctanswer"), oq);
                                                data.put("rightanswer", rman);
                                                // A question is scored correct only when the user
                                                // picked exactly as many ids as the correct answer
                                                // lists and every correct id appears among them.
                                                // With correct answer "2,5": a user answer of "5,2"
                                                // is right, "2" is wrong on length, and "2,3" is
                                                // wrong because 5 is missing.
                                                String[] rn = q.getString("correctanswer").split(",");
                                                // When the user answer has no entry for this
                                                // question id, it counts as wrong and "ua" is not
                                                // stored, so the adapter highlights no option.
                                                if (useranswer.getString(qid) != null) {
                                                    String[] un = useranswer.getString(qid).split(",");
                                                    data.put("ua", useranswer.getString(qid));
                                                    if (rn.length == un.length) {
                                                        boolean correct = true;
                                                        for (int j = 0; j < rn.length; j++) {
                                                            if (!checkIn(un, rn[j])) {
                                                                correct = false;
                                                                break;
                                                            }
                                                        }
                                                        if (correct) {
                                                            data.put("useranswer", "[" + q.getString("score") + "分] 回答正确");
                                                            data.put("right", 1);
                                                        } else {
                                                            data.put("useranswer", "[" + q.getString("score") + "分] 回答错误");
                                                            data.put("right", 0);
                                                        }
                                                    } else {
                                                        data.put("useranswer", "[" + q.getString("score") + "分] 回答错误");
                                                        data.put("right", 0);
                                                    }
                                                } else {
                                                    data.put("useranswer", "[" + q.getString("score") + "分] 回答错误");
                                                    data.put("right", 0);
                                                }
                                                questions.add(data);
                                            }
                                            // One notify after the loop, once every question has
                                            // been appended to the list the adapter reads.
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }));
                    }
                }));
    }

    /**
     * Linear scan with exact string equality. It keeps scanning after a match and returns true if
     * any element equals id, and false for an empty array.
     */
    private boolean checkIn(String[] un, String id) {
        boolean exist = false;
        for (int i = 0; i < un.length; i++) {
            if (un[i].equals(id)) {
                exist = true;
            }
        }
        return exist;
    }

    /**
     * Despite its name, qid receives the question's correctanswer string of comma-separated option
     * ids. The returned label appends the name of each option whose id is in that list, in the
     * option array's order rather than the list's, with no separator. For options 1→X, 2→Y, 3→Z
     * and qid "3,1", the result is the prefix followed by "XZ".
     */
    private String getright(String qid, JSONArray oq) {
        String rn[] = qid.split(",");
        String rman = "正确答案：";
        for (int i = 0; i < oq.size(); i++) {
            String id = oq.getJSONObject(i).getString("id");
            for (String s : rn) {
                if (id.equals(s)) {
                    rman += oq.getJSONObject(i).getString("name");
                }
            }
        }
        return rman;
    }

    /**
     * Renders the outer questions list, and uses the fragment's getContext for resources and
     * dynamically built option rows.
     */
    public class QuestionListAdapter extends RecyclerView.Adapter<QuestionListAdapter.ListItemViewHolder> {

        public QuestionListAdapter() {
        }

        public class ListItemViewHolder extends RecyclerView.ViewHolder {

            protected TextView subject;
            protected TextView rightanswer;
            protected TextView useranswer;
            protected ImageView flag;
            protected LinearLayout questions;
            protected View selfview;

            public ListItemViewHolder(View itemView) {
                super(itemView);
                this.subject = (TextView) itemView.findViewById(R.id.subject);
                this.rightanswer = (TextView) itemView.findViewById(R.id.rightanswer);
                this.useranswer = (TextView) itemView.findViewById(R.id.useranswer);
                this.flag = (ImageView) itemView.findViewById(R.id.flag);
                this.questions = (LinearLayout) itemView.findViewById(R.id.questions);
                this.selfview = itemView;
            }
        }

        private final String[] flag = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"};

        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.useranswer_item_view, parent, false);
            ListItemViewHolder lv = new ListItemViewHolder(v);
            lv.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return lv;
        }

        @Override
        public void onBindViewHolder(ListItemViewHolder holder, final int position) {
            // Clears option rows left from a previous bind. Without this, re-binding a holder
            // would stack another copy of the options.
            holder.questions.removeAllViews();
            JSONObject item = questions.get(position);
            holder.subject.setText(item.getString("subject"));
            holder.rightanswer.setText(item.getString("rightanswer"));
            holder.useranswer.setText(item.getString("useranswer"));
            // Every item built in loadData sets "right" to 1 or 0, which picks the right or wrong
            // drawable.
            if (item.getInteger("right") == 1) {
                holder.flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.right));
            } else {
                holder.flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.wrong));
            }
            JSONArray children = item.getJSONArray("oq");
            String opa = item.getString("ua");
            // An unanswered question has no "ua", so ans stays empty and no option gets the
            // highlight colour.
            String ans[] = new String[0];
            if (opa != null) {
                ans = opa.split(",");
            }
            // Builds one horizontal row per option holding a single text view. Options whose id is
            // in the user's answer are coloured with the theme colour.
            for (int i = 0; i < children.size(); i++) {
                // density converts dp to pixels, so scale * 5 is 5dp. At density 2 that is 10px.
                float scale = getContext().getResources().getDisplayMetrics().density;
                LinearLayout ll = new LinearLayout(getContext());
                ll.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.setMargins(new Float(scale * 5).intValue(), new Float(scale * 5).intValue(), 0, 0);
                ll.setLayoutParams(llp);

                TextView tv = new TextView(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(new Float(scale * 5).intValue(), QMUIDisplayHelper.dp2px(getContext(), 2), 0, 0);
                tv.setText(children.getJSONObject(i).getString("name"));
                tv.setPadding(0, 0, 0, 1);
                tv.setTextSize(14f);
                tv.requestLayout();
                for (int j = 0; j < ans.length; j++) {
                    if (ans[j].equals(children.getJSONObject(i).getString("id"))) {
                        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.app_color_theme_1));
                    }
                }
                tv.setGravity(Gravity.CENTER_VERTICAL);
                // lp, built for the text view, replaces the llp set a few lines above. The row
                // therefore ends up wrap_content with a 5dp left and 2dp top margin.
                ll.setLayoutParams(lp);
                ll.addView(tv);
                ll.requestLayout();
                holder.questions.addView(ll);
            }
        }

        @Override
        public int getItemCount() {
            return questions.size();
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply its position.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so a recycled holder is only reused for the same
            // position.
            return position;
        }
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }

    /**
     * The Bundle must carry the keys onCreateView reads: "cid", "ispass", "examid", "markid" and
     * "examuseriid".
     */
    public static ExamResultFragment newInstance(Bundle b) {
        ExamResultFragment fragment = new ExamResultFragment();
        fragment.setArguments(b);
        return fragment;
    }
}
