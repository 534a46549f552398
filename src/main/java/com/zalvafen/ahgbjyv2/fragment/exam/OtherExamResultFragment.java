/*
 * Shows the outcome of one exam: a five-star rating made from the score ratio, a pass or fail
 * message, and a list of every question with its options, the correct answer and whether the
 * user's answer matched. onCreateView reads the arguments, wires the views and adapter, then
 * loadData sends two signed requests. The first callback fills rating and msg. The second turns
 * each question into a JSONObject row appended to questions, which QuestionListAdapter reads
 * through the keys subject, rightanswer, useranswer, right, oq and ua that the callback writes.
 */
package com.zalvafen.ahgbjyv2.fragment.exam;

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
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class OtherExamResultFragment extends BaseFragment {

    Integer ispass = 0;
    /**
     * Request keys copied from the arguments; examid goes into both requests, while markid and
     * examuseriid go only into the answer request.
     */
    String examid;
    String markid;
    String examuseriid;
    QuestionListAdapter adapter = null;
    QMUITopBar mTopBar;
    RecyclerView recyclerView;
    MaterialRatingBar rating;
    TextView msg;
    ImageView flag;
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * One row per question, appended by the answer callback in server order and read directly by
     * the adapter, so any change must be followed by a notify call on the main thread.
     */
    private List<JSONObject> questions = new ArrayList<>();
    @Override
    protected View onCreateView() {
        // The arguments must have been set, normally through newInstance, before the view is
        // created.
        Bundle bundle =getArguments();
        ispass = bundle.getInt("ispass");
        examid = bundle.getString("examid");
        markid =bundle.getString("markid");
        examuseriid=bundle.getString("examuseriid");
        View root = LayoutInflater.from(getContext()).inflate(R.layout.fragment_oterhexam_result, null);
        rating = (MaterialRatingBar) root.findViewById(R.id.rating);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is attached before loadData runs, so the answer callback always has an
        // adapter to notify.
        adapter = new QuestionListAdapter();
        recyclerView.setAdapter(adapter);
        flag = (ImageView) root.findViewById(R.id.flag);
        mTopBar =(QMUITopBar) root.findViewById(R.id.topbar);
        msg =(TextView)root.findViewById(R.id.msg);
        initTopBar();
        // loadData is called last because its callbacks write to rating, msg and adapter, which
        // must already be assigned.
        loadData();
        return root;
    }
    private void initTopBar(){
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }
    private void loadData()
    {
        //加载考试成绩
        Map<String, String> map = new HashMap<>();
        // Payload for the score request; the answer request below repeats it and adds examuseriid
        // and markid.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appcustomeruuid", AppClient.APPUUID);
        jsonObject.put("examid",examid);
        jsonObject.put("a_t",1);
        // The JSON payload is passed to JWTUtil.createJWT together with AppClient.UID, and the
        // result is sent as the single form value requestvalue.
        map.put("requestvalue", JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 600000L,null));
        // Both requests subscribe on the io scheduler and deliver on the main thread, so the
        // callbacks can touch views directly; the two are independent and may finish in either
        // order, and each subscription is collected in mCompositeSubscription.
        mCompositeSubscription.add(AppClient.getApiService().myexamdetail(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new SubscriberCallBack<JSONObject>(){

                    @Override
                    protected void onSuccess(JSONObject data) {
                        // Stays 0 when the response has no examuser, so the rating bar then shows
                        // no stars.
                        float rate = 0;
                        //是否有成绩
                        if (data.containsKey("examuser"))
                        {
                            Double sc = data.getJSONObject("examuser").getDouble("scores");
                            Double fs =data.getJSONObject("examuser").getDouble("sumscore");
                            // scores over sumscore gives the fraction earned, times 5 maps it onto
                            // the star scale, and HALF_EVEN rounds to one decimal using the exact
                            // binary value of the double; for example 45 of 60 gives 0.75, times 5
                            // is 3.75, which rounds to the even digit 3.8.
                            Double f =sc/fs;
                            BigDecimal rr=new BigDecimal(f);
                            rate = rr.multiply(new BigDecimal(5)).setScale(1,RoundingMode.HALF_EVEN).floatValue();
                            // Only type 2 and type 3 set a message; any other value leaves msg as
                            // the layout set it.
                            int type = data.getJSONObject("examuser").getInteger("type");
                            if (type == 2) {
                                msg.setText("很遗憾，未通过!");
                            } else if (type == 3) {
                                msg.setText("恭喜您，已通过!");
                            }
                        }
                        // Runs whether or not examuser was present, so a missing score sets the
                        // bar to 0.
                        rating.setRating(rate);
                    }
                }));
        //加载用户答案
        Map<String, String> map1 = new HashMap<>();
        JSONObject jsonObject1 = new JSONObject();
        jsonObject1.put("appcustomeruuid", AppClient.APPUUID);
        jsonObject1.put("examid",examid);
        jsonObject1.put("examuseriid",examuseriid);
        jsonObject1.put("markid",markid);
        jsonObject1.put("a_t",1);
        map1.put("requestvalue", JWTUtil.createJWT(AppClient.UID, jsonObject1.toJSONString(), 600000L,null));
        mCompositeSubscription.add(AppClient.getApiService().courseExamResult(map1).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new SubscriberCallBack<JSONObject>(){
                    @Override
                    protected void onSuccess(JSONObject data) {
                        // A response without a question key leaves the list and the adapter
                        // untouched.
                        if (data.containsKey("question")) {
                            // Maps a question id to the user's chosen option ids as a
                            // comma-separated string, the same form as correctanswer.
                            JSONObject ua = data.getJSONObject("useranswer");
                            JSONArray qa = data.getJSONArray("question");
                            for (int i = 0; i < qa.size(); i++) {
                                JSONObject qq = qa.getJSONObject(i).getJSONObject("question");
                                JSONArray oq = qa.getJSONObject(i).getJSONArray("answer");

                                // Row object for the adapter; oq keeps the option array so the
                                // adapter can draw one line per option.
                                JSONObject qitem = new JSONObject();
                                qitem.put("oq", oq);
                                String qid = qq.getString("id");
                                qitem.put("subject", qq.getString("name"));
                                String ra = qq.getString("correctanswer");
                                qitem.put("rightanswer", getright(ra, oq));
                                String[] ar = ra.split(",");
                                // A question with no entry counts as wrong, and since ua is never
                                // put, the adapter highlights no option for it.
                                if (ua.getString(qid) != null) {
                                    String[] uarr = ua.getString(qid).split(",");
                                    qitem.put("ua", ua.getString(qid));
                                    String str ="";
                                    // A match needs the same number of ids and every correct id
                                    // present in the user's list, order ignored: correct 1,3
                                    // against user 3,1 is right, while user 1 alone is wrong
                                    // because the lengths differ.
                                    if (ar.length == uarr.length) {
                                        Boolean isok = true;
                                        for (int n = 0; n < ar.length; n++) {
                                            if (checkIn(uarr, ar[n]) == false) {
                                                isok = false;
                                                break;
                                            }
                                        }
                                        if (isok) {
                                            str = "["+qq.getString("score")+"分]"+" 回答正确";
                                            qitem.put("useranswer", str);
                                            qitem.put("right", 1);
                                        } else {
                                            str = "["+qq.getString("score")+"分]"+" 回答错误";
                                            qitem.put("useranswer", str);
                                            qitem.put("right", 0);
                                        }
                                    } else {
                                        str = "["+qq.getString("score")+"分]"+" 回答错误";
                                        qitem.put("useranswer",str);
                                        qitem.put("right", 0);
                                    }
                                } else {
                                    String str = "["+qq.getString("score")+"分]"+" 回答错误";
                                    qitem.put("useranswer", str);
                                    qitem.put("right", 0);
                                }
                                // Rows are appended, so each successful answer response adds to
                                // what is already in the list.
                                questions.add(qitem);
                            }
                            // One notify after the whole loop redraws all rows at once.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }));
    }
    /**
     * Linear scan with String.equals that reports whether tar occurs anywhere in arr; an empty
     * array gives false.
     */
    private boolean checkIn(String[] arr,String tar)
    {
        Boolean flag =false;
        for (int i=0;i<arr.length ; i++)
        {
            if (arr[i].equals(tar))
            {
                flag =true || flag ;
            }
        }
        return flag;
    }
    /**
     * Splits the correct ids first, then reuses str for the result: it walks the options in array
     * order and appends the name of each option whose id is listed, after a fixed prefix and with
     * no separator. For example, options with ids 7, 8 and 9 named A, B and C and a correct answer
     * of 9,7 give the prefix followed by AC; an id that matches no option adds nothing.
     */
    private String getright(String str,JSONArray qa)
    {
        String[] yarr = str.split(",");
        str ="正确答案：";
        for (int i=0;i<qa.size();i++)
        {
            String qid = qa.getJSONObject(i).getString("id");
            for (int j =0;j<yarr.length;j++)
            {
                if (qid.equals(yarr[j]))
                {
                    str += qa.getJSONObject(i).getString("name");
                }
            }
        }
        return str;
    }
    /**
     * The Bundle must carry the int ispass and the strings examid, markid and examuseriid that
     * onCreateView reads.
     */
    public static OtherExamResultFragment newInstance(Bundle data) {
        OtherExamResultFragment fragment = new OtherExamResultFragment();
        fragment.setArguments(data);
        return fragment;
    }
    public class QuestionListAdapter extends RecyclerView.Adapter<QuestionListAdapter.ListItemViewHolder> {
        private final String[] flag = {"A","B","C","D","E","F","G","H","I","J"};
        @Override
        public int getItemCount() {
            return questions.size();
        }

        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View consultationView = LayoutInflater.from(parent.getContext()).inflate(R.layout.useranswer_item_view, parent, false);
            QuestionListAdapter.ListItemViewHolder viewholder = new QuestionListAdapter.ListItemViewHolder(consultationView);
            viewholder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            return viewholder;
        }

        @Override
        public void onBindViewHolder(ListItemViewHolder holder, int position) {
            // Option rows from an earlier bind are removed so that a rebind does not add them
            // twice.
            holder.questions.removeAllViews();
            JSONObject item = questions.get(position);
            holder.subject.setText(item.getString("subject"));
            holder.rightanswer.setText(item.getString("rightanswer"));
            holder.useranswer.setText(item.getString("useranswer"));

            // Every row gets right set to 0 or 1 by the answer callback, so this value is never
            // null here.
            if (item.getInteger("right") == 1){
                holder.flag.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.right));
            }
            else{
                holder.flag.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.wrong));
            }
            // Multiplying dp values by density gives pixels, so 5 dp at density 2 becomes a 10 px
            // margin.
            float d = getContext().getResources().getDisplayMetrics().density;
            JSONArray oq = item.getJSONArray("oq");
            String ua = item.getString("ua");
            // An empty array when ua is absent makes the highlight loop below do nothing.
            String[] uarr = new String[]{};
            if (ua != null)
            {
                uarr = ua.split(",");
            }
            // One horizontal row per option holding its name, coloured with the theme colour when
            // the option id is among the user's chosen ids.
            for (int i=0;i<oq.size();i++)
            {
                LinearLayout child = new LinearLayout(getContext());
                child.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(new Float(5 * d).intValue(), new Float(5 * d).intValue(),0,0);
                child.setLayoutParams(params);
                TextView chihld = new TextView(getContext());
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                float margin=5;
                params.setMargins(new Float(margin * d).intValue(),
                        QMUIDisplayHelper.dp2px(getContext(),2),0,0);
                chihld.setText(oq.getJSONObject(i).getString("name"));
                chihld.setPadding(0, 0, 0, 1);
                chihld.setTextSize(14);
                chihld.requestLayout();
                for (int j=0;j<uarr.length;j++)
                {
                    if (uarr[j].equals(oq.getJSONObject(i).getString("id")))
                    {
                        chihld.setTextColor(ContextCompat.getColor(getContext(), R.color.app_color_theme_1));
                    }
                }
                chihld.setGravity(Gravity.CENTER_VERTICAL);
                // This second params object replaces the first one set on the row, so each row
                // ends up wrap_content with a 5 dp left and 2 dp top margin, and the TextView
                // keeps no params of its own.
                child.setLayoutParams(params);
                child.addView(chihld);
                child.requestLayout();
                holder.questions.addView(child);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public class ListItemViewHolder extends RecyclerView.ViewHolder {
            View selfview;
            TextView subject ,rightanswer, useranswer;
            ImageView flag;
            LinearLayout questions;

            public ListItemViewHolder(View view) {
                super(view);
                subject = (TextView) view.findViewById(R.id.subject);
                rightanswer = (TextView) view.findViewById(R.id.rightanswer);
                useranswer = (TextView) view.findViewById(R.id.useranswer);
                flag = (ImageView) view.findViewById(R.id.flag);
                questions = (LinearLayout) view.findViewById(R.id.questions);
                selfview = view;
            }
        }
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }
}
