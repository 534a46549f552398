/*
 * Runs a timed exam screen: it loads the paper, shows one question at a time as tappable option
 * rows, saves the selection for each question to the server, and submits the whole paper. loaddata
 * fills eqlist, idmapping and usersel from the server reply and then calls initpage. initpage and
 * addquestion build the rows for currentindex, and taps on those rows change usersel. submitanser
 * sends the current question's selection whenever the user moves between questions, opens the
 * answer card or submits. A one-second TimerTask counts sectime down and, once it goes negative,
 * reaches commitExam through handler; the back key instead confirms and reports a quit.
 */
package com.zalvafen.ahgbjyv2.fragment.exam;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.model.ExamQuestion;
import com.zalvafen.ahgbjyv2.model.QuestionOption;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ExamAnswerFragment extends BaseFragment {

    /**
     * Views bound in onCreateView; `questions` holds one horizontal row per option, and the click
     * logic in addquestion reads those rows back as children.
     */
    TextView time;
    LinearLayout questions;
    TextView examinfo;
    TextView submitbtn;
    Button nextbtn;
    Button dtkbtn;
    Button prevbtn;
    TextView examcountent;
    TextView examname;
    /**
     * Questions in the order the server sent them; currentindex points into this list, and the
     * answer card gets their uqids in the same order.
     */
    private List<ExamQuestion> eqlist = new ArrayList<>();

    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /** Answers and the paper are sent one after another on this thread, so the paper goes after the last answer is saved. */
    private static final Scheduler SAVES = Schedulers.from(Executors.newSingleThreadExecutor());
    /**
     * Maps a question's uqid to its id: selections are kept by uqid here, but saves send the id,
     * and the saved answers in the load reply are keyed by id.
     */
    private Map<String,String> idmapping = new HashMap<>();
    private String courseid = null;
    /**
     * uqid of the question on screen, set by initpage; submitanser and answertoString look up
     * usersel with it, so before the first render the lookup finds nothing and saves do nothing.
     */
    private String currentuqid = null;
    Timer timer = new Timer();
    /**
     * Seconds left in the exam; it starts from the "len" argument and is replaced by the server's
     * "second" value on load and after each saved answer.
     */
    int sectime = 0;

    String examuseriid;
    String examCreateId;
    String eid;
    String paperid;
    String markid;
    /**
     * Runs once a second on the Timer thread and posts text changes to the UI thread, skipping
     * them when the fragment has no activity. Trace: 31→30 shows the formatted time, 29 down to 1
     * show the under-30-seconds warning, 0 shows the formatted zero, the first negative tick shows
     * the time-up text and tags `time`, and the next tick cancels timer and task and asks handler
     * to submit.
     */
    TimerTask downtime = new TimerTask() {
        @Override
        public void run() {
            sectime --;
          if(sectime < 0) {
              if(time.getTag() == null) {
                  if(getActivity() != null) {
                      getActivity().runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              time.setText("时间到,提交试卷");
                          }
                      });
                  }
                  time.setTag("oo");
              } else {
                  if (timer != null) {
                      timer.cancel();
                      timer = null;
                  }
                  if (downtime != null) {
                      downtime.cancel();
                      downtime = null;
                  }
                  handler.sendEmptyMessage(0);
              }
          }  else if(sectime < 30 && sectime > 0){
              if(getActivity() != null) {
                  getActivity().runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          time.setText("考试时间小于30秒,即将交卷");
                      }
                  });
              }
          } else {
              if(getActivity() != null) {
                  getActivity().runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          time.setText(DateTimeUtils.tozhTime(sectime));
                      }
                  });
              }
          }
        }
    };


    /**
     * Takes the timer's submit request off the Timer thread, so commitExam, which builds dialogs
     * and starts fragments, runs on the thread whose Looper this Handler was bound to when the
     * fragment was constructed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            commitExam();
        }
    };


    /**
     * Set from the "other" argument; it changes two button labels and picks
     * OtherExamResultFragment instead of ExamResultFragment after a successful submit.
     */
    boolean other = false;


    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        if(data != null ) {
            currentindex = data.getExtras().getInt("sel");
            initpage();
        }
    }


    /**
     * Position in eqlist of the question shown; initpage draws it and the navigation buttons move
     * it.
     */
    int currentindex = 0;
    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.activity_exam_answer,null);
        Bundle bundle = getArguments();
        examname = view.findViewById(R.id.examname);
        examname.setText(bundle.getString("name"));
        sectime = Integer.parseInt(bundle.getString("len"));
        other = bundle.getBoolean("other",false);
        eid = bundle.getString("examid");
        examuseriid = bundle.getString("examuseriid");
        paperid = bundle.getString("paperid");
        time = view.findViewById(R.id.time);
        questions = view.findViewById(R.id.questions);
        examinfo = view.findViewById(R.id.examinfo);
        examcountent = view.findViewById(R.id.examcontent);
        nextbtn = view.findViewById(R.id.next);
        prevbtn = view.findViewById(R.id.prev);
        submitbtn = view.findViewById(R.id.submitbtn);
        courseid = bundle.getString("courseid");
        dtkbtn = view.findViewById(R.id.dtkbtn);
        // First tick after 1000 ms, then one every 1000 ms on the Timer's own thread.
        timer.schedule(downtime,1000,1000);
        loaddata();

        dtkbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current question's selection first, so the server already holds it
                // when the card opens.
                submitanser();

                Bundle bundle = new Bundle();
                // "seq" is a JSON array of uqids in eqlist order, and "state" is usersel as a JSON
                // object mapping each uqid to its selected option ids; the card's reply comes back
                // through onFragmentResult with request code 1005.
                JSONArray jsonArray = new JSONArray();
                for(int i = 0 ; i < eqlist.size(); i++) {
                    jsonArray.add(eqlist.get(i).getUqid());
                }
                bundle.putString("seq", jsonArray.toJSONString());
                bundle.putString("state", JSONObject.toJSONString(usersel));
                startFragmentForResult(ExamPaperCardFragment.newInstance(bundle),1005);
            }
        });


        if(other) {
            submitbtn.setText("提交");
            dtkbtn.setText("选项卡");
        }

        nextbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //提交用户答案
                if(currentindex == eqlist.size() -1 ) {
                    submitanser();
                    Toast.makeText(getContext(),"已经最后一题了",Toast.LENGTH_LONG).show();
                    return;
                }
                // Saves before moving, because submitanser reads currentuqid, which initpage
                // changes to the next question.
                if(currentindex < eqlist.size()) {
                    submitanser();
                    currentindex ++;
                    initpage();
                }
            }
        });


        // Submitting always goes through this confirmation; loaddata also triggers this listener
        // when the server says the paper must be handed in.
        submitbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(getContext())
                         .setTitle("是否提交试卷")
                         .setMessage("请确认是否提交试卷?")
                         .addAction("不提交", new QMUIDialogAction.ActionListener() {
                             @Override
                             public void onClick(QMUIDialog dialog, int index) {
                                 dialog.dismiss();
                             }
                         })
                         .addAction("立即提交", new QMUIDialogAction.ActionListener() {
                             @Override
                             public void onClick(QMUIDialog dialog, int index) {
                                 dialog.dismiss();
                                 commitExam();
                             }
                         });
                 builder.create().show();
            }
        });

        prevbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //提交用户答案
                submitanser();
                // The save above runs before this check, so the answer on the first question is
                // still sent when the button has nowhere to go.
                if(currentindex == 0 ) {
                    ToastUtils.showToast("已经是第一题了");
                    return;
                }
                if(currentindex < eqlist.size()) {
                    currentindex --;
                    initpage();
                }
            }
        });
        return view;
    }


    private void commitExam() {
        // The current question's answer is saved first; both go out on SAVES, so the paper is sent
        // once the last selection is saved.
        submitanser();
        // The loading dialog is dismissed in all three callbacks, so it never outlives the
        // request.
        QMUITipDialog loading = new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在提交试卷")
                .create();
        loading.show();
        Map<String,String> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appcustomeruuid",AppClient.APPUUID);
        jsonObject.put("examid",eid);
        jsonObject.put("examCreateId",examCreateId);
        jsonObject.put("examuserId",examuseriid);
        jsonObject.put("a_t",1);
        jsonObject.put("markid",markid);
        // The third argument to createJWT is computed as a long because of the cast: 1000*60*10 =
        // 600000.
        params.put("requestvalue",JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),(long) 1000 * 60 * 10,null));
        mCompositeSubscription.add(AppClient.getApiService().submitExamResult(params)
                .subscribeOn(SAVES)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        loading.dismiss();
                        Bundle bundle = new Bundle();
                        // The result page gets the exam, mark and user ids only when the reply
                        // contains examUserMarkScore; otherwise it receives an empty bundle.
                        if(jsonObject.containsKey("examUserMarkScore")) {
                            bundle.putString("examid",eid);
                            bundle.putString("markid",markid);
                            bundle.putString("examuseriid",examuseriid);
                        }

                        // Stops the countdown so it cannot call commitExam again once this page is
                        // replaced.
                        if(timer != null) {
                            timer.cancel();
                            timer = null;
                        }

                        if(downtime != null) {
                            downtime.cancel();
                            downtime = null;
                        }

                        // startFragmentAndDestroyCurrent leaves no way back to the answered paper
                        // from the result page.
                        if(other) {
                            startFragmentAndDestroyCurrent(OtherExamResultFragment.newInstance(bundle));
                        } else {
                            startFragmentAndDestroyCurrent(ExamResultFragment.newInstance(bundle));
                        }
                    }

                    @Override
                    protected void onFailure(ResultResponse response) {
                        loading.dismiss();
                    }

                    @Override
                    public void onError() {
                        loading.dismiss();
                    }
                }));
    }

    /**
     * Turns a minutes string into seconds, falling back to 600 when parsing fails: "15" gives 900,
     * "abc" gives 600.
     */
    private int tosec(String o) {
        int minute = 600;
        try {
            minute = Integer.parseInt(o);
            minute = minute * 60;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return minute;
    }
    /**
     * 保存用户答案
     */
    private void submitanser() {
        // No request is sent when the current question has no entry or an empty set, so clearing
        // every option of a question never reaches the server.
        if(usersel.get(currentuqid) == null || usersel.get(currentuqid).size() <= 0) {
            return;
        }
        Map<String,String> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appcustomeruuid",AppClient.APPUUID);
        jsonObject.put("examId",eid);
        jsonObject.put("a_t",1);
        jsonObject.put("examuserId",examuseriid);
        jsonObject.put("paperId",paperid);
        jsonObject.put("signtype",0);
        // The server is given the question id, not the uqid used as the local key.
        jsonObject.put("questionId",idmapping.get(currentuqid));
        jsonObject.put("markid",markid);
        jsonObject.put("examCreateId",examCreateId);
        // answertoString depends on the non-empty check above.
        jsonObject.put("answerId",answertoString());
        params.put("requestvalue",JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),(long) 1000 * 60 * 10,null));
        mCompositeSubscription.add(AppClient.getApiService().submitExamAnswer(params).subscribeOn(SAVES)
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(new SubscriberCallBack<JSONObject>(){
             @Override
             public void onError() {
                 new QMUIDialog.MessageDialogBuilder(getContext())
                         .setTitle("答题异常")
                         .setMessage("网路异常，暂无法答题，请立即检查网络或重新进入")
                         .addAction("确定", new QMUIDialogAction.ActionListener() {
                             @Override
                             public void onClick(QMUIDialog dialog, int index) {
                                 dialog.dismiss();
                             }
                         })
                         .create().show();
             }

             @Override
             protected void onSuccess(JSONObject jsonObject) {
                 // A saved answer can resync the countdown: when the reply has "second", it
                 // replaces sectime, and the next tick counts down from it.
                 if(jsonObject.containsKey("second")) {
                     sectime = jsonObject.getInteger("second");
                 }
             }
         }));
    }


    /**
     * Joins the current question's selected option ids with commas and drops the trailing comma;
     * {"a1","b2"} gives "a1,b2" or "b2,a1", in HashSet order. The set must be non-empty, which
     * submitanser checks before calling.
     */
    private String answertoString() {
        StringBuffer buffer = new StringBuffer();
        for(String o : usersel.get(currentuqid)) {
            buffer.append(o);
            buffer.append(",");
        }
        buffer.deleteCharAt(buffer.length() -1);
        return buffer.toString();
    }


    /**
     * Clears the option rows and redraws the question at currentindex. An index outside the list
     * leaves an empty page, and the header shows the server's "sorts" value plus one, so sorts 4
     * reads as question 5.
     */
    private void initpage() {
        questions.removeAllViews();
        //[第1题]   [单选题](本题2分)
        if(eqlist.size() > currentindex) {
            ExamQuestion examQuestion = eqlist.get(currentindex);
            String qhead = "[第" + (examQuestion.getIndex() + 1) + "题]   [" + qtype(examQuestion.getQtype()) + "](本题" + examQuestion.getScore() + "分)";
            // Changing currentuqid here is what moves later saves and card state to this question.
            currentuqid = examQuestion.getUqid();
            examinfo.setText(qhead);
            examcountent.setText(examQuestion.getContent());
            for(int i = 0 ; i < examQuestion.getOptions().size(); i ++) {
                QuestionOption questionOption = examQuestion.getOptions().get(i);
                // Option letters come from position, not from the option text: the first option is
                // labelled "A", the second "B", and so on; wrap removes a leading letter from the
                // text so it does not repeat.
                addquestion(flag[i],questionOption.getId(),wrap(questionOption.getOption()),examQuestion.getQtype(),examQuestion.getUqid());
            }
        }
    }

    /**
     * Removes the first character when it is a letter A to F in either case, so "A苹果" becomes
     * "苹果"; null and empty text are returned unchanged.
     */
    private String wrap(String option) {
        if(option == null || "".equals(option)) {
            return option;
        }
        try {
            String head = option.substring(0,1);
            if(head.equalsIgnoreCase("A")
                    ||head.equalsIgnoreCase("B")
                    ||head.equalsIgnoreCase("C")
                    ||head.equalsIgnoreCase("D")
                    ||head.equalsIgnoreCase("E")
                    ||head.equalsIgnoreCase("F")) {
                option = option.substring(1,option.length());
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return option;
    }

    /**
     * Maps the numeric question type to its label: 1 single choice, 2 multiple choice, 3
     * true/false, anything else unknown.
     */
    private String qtype(Integer qtype) {
        if(qtype == 1) {
            return "单选题";
        } else if(qtype ==2) {
            return "多选题";
        } else if(qtype == 3) {
            return "判断题";
        }
        return "未知";
    }

    private final String[] flag = {"A","B","C","D","E","F","G","H","I","J"};
    /**
     * Selected option ids per question uqid; it is seeded from the server's saved answers, changed
     * by row clicks, read by submitanser and sent to the answer card.
     */
    private Map<String,Set<String>> usersel = new HashMap<>();
    /**
     * Builds one option row: a 30dp square letter badge (scaled by screen density) and the option
     * text, coloured as selected or not according to usersel. The badge's tag (1 or null) marks
     * selection, and the text's tag holds the option id; the click handler relies on both.
     */
    private void addquestion(String f,String opid, String opname, Integer type,String questionid) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.setMargins(new Float(16 * scale).intValue(),new Float(16 * scale).intValue(),0,0);
        linearLayout.setLayoutParams(lp1);
        TextView answer = new TextView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new Float(30 * scale).intValue(),new Float(30 * scale).intValue());
        lp.setMargins(0,0,0,0);


        // Tag 1 on the badge is how the click handler tells a selected option from an unselected
        // one.
        if(usersel.containsKey(questionid)) {
            if(usersel.get(questionid).contains(opid)) {
                answer.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.answerselect));
                answer.setTag(1);
            } else {
                answer.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.answerunselect));
            }
        } else {
            answer.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.answerunselect));
        }


        answer.setGravity(Gravity.CENTER);
        answer.setText(f);
        answer.setLayoutParams(lp);
        if(usersel.containsKey(questionid)) {
            if (usersel.get(questionid).contains(opid)) {
                answer.setTextColor(ContextCompat.getColor(getContext(), R.color.app_color_theme_1));
            } else {
                answer.setTextColor(ContextCompat.getColor(getContext(), R.color.app_color_description));
            }
        } else {
            answer.setTextColor(ContextCompat.getColor(getContext(), R.color.app_color_description));
        }
        answer.setTextSize(14);
        linearLayout.addView(answer);

        TextView optiontxt = new TextView(getContext());
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(new Float(16 * scale).intValue(),QMUIDisplayHelper.dp2px(getContext(),18),0,0);
        optiontxt.setText(opname);
        optiontxt.setPadding(0,0,0,15);
        optiontxt.setTextSize(14);
        optiontxt.requestLayout();
        if(usersel.containsKey(questionid)) {
            if (usersel.get(questionid).contains(opid)) {
                optiontxt.setTextColor(ContextCompat.getColor(getContext(), R.color.app_color_theme_1));
            } else {
                optiontxt.setTextColor(ContextCompat.getColor(getContext(), R.color.app_color_description));
            }
        } else {
            optiontxt.setTextColor(ContextCompat.getColor(getContext(),R.color.app_color_description));
        }

        // The mutual-exclusion loop below finds each row's option id through this tag.
        optiontxt.setTag(opid);
        optiontxt.setGravity(Gravity.CENTER_VERTICAL);


        // The row's final layout params are lp2, which replace lp1 set earlier.
        linearLayout.setLayoutParams(lp2);
        linearLayout.addView(optiontxt);

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An untagged badge means the tap selects the option; a tagged badge means it
                // deselects. Multiple-choice questions (type 2) just toggle each option on its
                // own.
                if(answer.getTag() == null) {
                    answer.setTextColor(ContextCompat.getColor(getContext(),R.color.app_color_theme_1));
                    answer.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.answerselect));
                    optiontxt.setTextColor(ContextCompat.getColor(getContext(),R.color.app_color_theme_1));
                    answer.setTag(1);

                    if(usersel.containsKey(questionid)) {
                        usersel.get(questionid).add(opid);
                    } else {
                        Set<String> ar = new HashSet<>();
                        ar.add(opid);
                        usersel.put(questionid,ar);
                    }
                    // For single-choice and true/false, selecting one option clears every other
                    // row's badge, colours and tag, and removes its id from usersel, so the set
                    // keeps one id.
                    if(type== 1 || type ==3) {
                        //单选题、判断题
                        //互斥
                        int count = questions.getChildCount();
                        for(int i = 0 ; i < count; i++) {
                            View childView = questions.getChildAt(i);
                            if(childView instanceof LinearLayout) {
                                LinearLayout ll = (LinearLayout) childView;
                                // Depends on the row layout built above: child 0 is the badge and
                                // child 1 is the option text carrying the option id.
                                if(!ll.getChildAt(1).getTag().equals(opid)) {
                                    //选项
                                    if(usersel.containsKey(questionid)) {
                                        TextView badge = (TextView) ll.getChildAt(0);
                                        TextView op = (TextView) ll.getChildAt(1);
                                        badge.setTextColor(ContextCompat.getColor(getContext(), R.color.app_color_description));
                                        badge.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.answerunselect));
                                        op.setTextColor(ContextCompat.getColor(getContext(), R.color.app_color_description));
                                        badge.setTag(null);
                                        usersel.get(questionid).remove(op.getTag().toString());
                                    }
                                }
                            }
                        }
                    }
                } else {
                    answer.setTextColor(ContextCompat.getColor(getContext(),R.color.app_color_description));
                    answer.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.answerunselect));
                    optiontxt.setTextColor(ContextCompat.getColor(getContext(),R.color.app_color_description));
                    answer.setTag(null);
                    // Removing the last id leaves an empty set, and submitanser then skips saving
                    // this question.
                    usersel.get(questionid).remove(opid);
                }
            }
        });

        linearLayout.requestLayout();
        questions.addView(linearLayout);
    }

    /**
     * Fetches the paper and the user's saved state, then calls initpage. The reply sets markid and
     * examCreateId, which later saves and submission send, and it may end the session at once:
     * result 3 leads to submission and result 2 to leaving the page.
     */
    private void loaddata() {
        QMUITipDialog loading = new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载...")
                .create();
        loading.show();
        Map<String,String> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appcustomeruuid",AppClient.APPUUID);
        jsonObject.put("examid",eid);
        jsonObject.put("a_t",1);
        jsonObject.put("examuseriid",examuseriid);
        params.put("requestvalue",JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),(long) 1000 * 60 * 10,null));
        mCompositeSubscription.add(AppClient.getApiService().getExamQuestion(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        loading.dismiss();
                        // A repeated load replaces the earlier questions and selections rather
                        // than appending to them.
                        if(eqlist.size() > 0) {
                            eqlist.clear();
                            usersel.clear();
                        }
                        if(jsonObject.containsKey("markid")) {
                            markid = jsonObject.getString("markid");
                        }

                        if(jsonObject.containsKey("examCreateId")) {
                            examCreateId = jsonObject.getString("examCreateId");
                        }

                        // Result 3 opens the same submit confirmation as the button, but only when
                        // markid and examCreateId are both known, since commitExam sends them.
                        if(jsonObject.containsKey("result")) {
                            if(jsonObject.getInteger("result") == 3) {
                                //交卷
                                if(markid != null && examCreateId != null) {
                                   submitbtn.callOnClick();
                                } else {
                                    ToastUtils.showToastLong("系统异常请联系管理员");
                                }
                                return;
                            } else if(jsonObject.getInteger("result") == 2) {
                                // Unlike result 3 this branch does not return, and the rest of the
                                // response is still parsed after the pop; the countdown stops with
                                // the page.
                                ToastUtils.showToast(jsonObject.getString("msg"));
                                timer.cancel();
                                popBackStack();
                            }
                        }

                        // Saved answers are keyed by question id and hold comma-separated option
                        // ids; they are moved into usersel under the uqid.
                        JSONObject otheranser = jsonObject.getJSONObject("useranswer");

                        sectime = jsonObject.getInteger("second");
                        JSONArray jsonArray = jsonObject.getJSONArray("question");
                        for(int i = 0 ; i < jsonArray.size(); i++) {
                            JSONObject q = jsonArray.getJSONObject(i);
                            JSONObject qe = q.getJSONObject("question");
                            JSONArray opart = q.getJSONArray("answer");
                            ExamQuestion e = new ExamQuestion();
                            e.setContent(qe.getString("name"));
                            e.setScore(qe.getString("score"));
                            e.setUqid(qe.getString("questionid"));
                            e.setQtype(qe.getInteger("type"));
                            e.setId(qe.getString("id"));
                            e.setIndex(qe.getInteger("sorts"));
                            List<QuestionOption> ops = new ArrayList<>();
                            for(int j = 0 ; j < opart.size(); j++) {
                                QuestionOption qo = new QuestionOption();
                                qo.setId(opart.getJSONObject(j).getString("id"));
                                qo.setOption(opart.getJSONObject(j).getString("name"));
                                ops.add(qo);
                            }

                            // Fills the uqid-to-id map that submitanser uses for every save.
                            idmapping.put(e.getUqid(),e.getId());

                            e.setOptions(ops);
                            eqlist.add(e);

                            if(otheranser != null) {
                                if(otheranser.containsKey(e.getId())) {
                                    String answer = otheranser.getString(e.getId());
                                    Set<String> as = new HashSet<>();
                                    // "a1,b2" becomes the set {"a1","b2"}, which addquestion then
                                    // draws as selected.
                                    String[] split = answer.split(",");
                                    for(int index =0 ; index < split.length; index++) {
                                        as.add(split[index]);
                                    }
                                    usersel.put(e.getUqid(),as);
                                }
                            }
                        }
                        // Renders the question at currentindex, which is 0 on first load.
                        initpage();

                    }

                    @Override
                    public void onError() {
                        super.onError();
                        loading.dismiss();
                        ToastUtils.showToast("读取试题发生错误,请退出重试");
                    }
                }));
    }


    @Override
    protected boolean handlerBackPress() {
        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(getContext())
                .setTitle("是否退出考试")
                .setMessage("请确认是否退出考试?")
                .addAction("取消", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                })
                .addAction("退出", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        QMUITipDialog saveing = new QMUITipDialog.Builder(getContext())
                                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                                .setTipWord("正在保存试卷数据")
                                .create();
                        saveing.show();

                        Map<String,String> params = new HashMap<>();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("appcustomeruuid",AppClient.APPUUID);
                        jsonObject.put("a_t",1);
                        jsonObject.put("examid",eid);
                        jsonObject.put("examCreateId",examCreateId);
                        jsonObject.put("examuseriid",examuseriid);
                        params.put("requestvalue",JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),(long) 1000 * 60 * 10,null));
                        // On success the countdown stops and the page pops; no other callback is
                        // given, so the saving dialog closes only on success.
                        mCompositeSubscription.add(AppClient.getApiService().quitExam(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SubscriberCallBack<JSONObject>() {
                            @Override
                            protected void onSuccess(JSONObject jsonObject) {
                                saveing.dismiss();
                                if(timer != null) {
                                    timer.cancel();
                                    timer = null;
                                }

                                if(downtime != null) {
                                    downtime.cancel();
                                    downtime = null;
                                }

                                popBackStack();
                            }
                        }));

                    }
                });

        builder.create().show();
        return true;
    }

    /**
     * Wraps the argument bundle whose keys onCreateView reads: name, len, other, examid,
     * examuseriid, paperid and courseid.
     */
    public static BaseFragment newInstance(Bundle bundle) {
        BaseFragment fragment = new ExamAnswerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


}
