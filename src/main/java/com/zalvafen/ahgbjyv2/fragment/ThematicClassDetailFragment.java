/*
 * Shows one thematic class: a header image, score figures, three buttons that open text dialogs,
 * and a list of its courses. onCreateView binds the views, reads id, timeout and showjoin from the
 * arguments, and then picks one of two loads. When showjoin is 3 the user has not joined, so
 * loadstatus sets up a join button and loadappdata calls appthematicClassdetail. Any other value
 * calls loaddata, which uses thematicClassdetail and adds study progress, the exam gate and the
 * survey link. Both loads fill the shared fields nr, kh, sdt and edt and the courses list on the
 * main thread, and CourseAdapter's item clicks depend on them and on showjoin.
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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;
import com.squareup.picasso.Picasso;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.course.WeikeListFragment;
import com.zalvafen.ahgbjyv2.fragment.exam.ExamAnswerFragment;
import com.zalvafen.ahgbjyv2.model.CourseWarp;
import com.zalvafen.ahgbjyv2.model.ThematicClass;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;
import com.zalvafen.ahgbjyv2.utils.SharedSpaces;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Build it through newInstance with a Bundle holding "id", "timeout" and "showjoin"; onCreateView
 * reads all three and cannot run without the Bundle.
 */
public class ThematicClassDetailFragment extends BaseFragment{

    /**
     * Thematic class id taken from the "id" argument; both detail requests send it under the key
     * "tid".
     */
    private String id;
    QMUITopBar mTopBar;
    CourseAdapter adapter;
    RecyclerView recyclerView;
    RecyclerView infoview;
    /**
     * Collects every network subscription this page starts, including the exam lookup that a
     * button click starts later.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Backing list of CourseAdapter; each successful load clears it and refills it with the parsed
     * course entries before notifying the adapter.
     */
    private List<CourseWarp> courses = new ArrayList<>();
    ImageView imageview;
    TextView examstat,wctx;
    LinearLayout showwj,showexbtn,showex;
    Button joinexam,joinwenj,joinbtn;
    QMUIRoundButton pxnrbtn,pxsjbtn,khsmbtn;
    TextView tcname,tcscore,hasscore,ispass;
    TextView pxsj,xxqxtxt;
    /**
     * nr and kh hold the content and assessment text shown by the dialogs and by ExplainAdapter;
     * sdt and edt hold the start and end timestamps that the course click parses to check the
     * study window.
     */
    String nr,kh,sdt,edt,xxqk;
    /**
     * From the "timeout" argument; in loadstatus a false value takes the expired branch and true
     * allows joining.
     */
    private boolean timeout;
    /**
     * 3 marks the not-joined mode: it chooses loadstatus with loadappdata and blocks course
     * clicks. Joining sets it to 0.
     */
    Integer showjoin;

    @Override
    protected View onCreateView() {
        // Inflated with a null parent, so the fragment base class must attach the returned root
        // itself.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_tc_detail,null);
        joinbtn = (Button)root.findViewById(R.id.joinbtn);
        // Hidden by default; only loadstatus shows it, and loaddata hides it again.
        joinbtn.setVisibility(View.GONE);
        mTopBar = (QMUITopBar)root.findViewById(R.id.topbar);
        imageview = (ImageView)root.findViewById(R.id.imageview);
        examstat = (TextView)root.findViewById(R.id.examstat);
        showwj = (LinearLayout)root.findViewById(R.id.showwj);
        wctx = (TextView)root.findViewById(R.id.wctx);
        showexbtn = (LinearLayout)root.findViewById(R.id.showexbtn);
        showex = (LinearLayout)root.findViewById(R.id.showex);
        joinwenj = (Button)root.findViewById(R.id.joinwenj);
        joinexam = (Button)root.findViewById(R.id.joinexam);
        pxnrbtn = (QMUIRoundButton)root.findViewById(R.id.pxnrbtn);
        pxsjbtn = (QMUIRoundButton)root.findViewById(R.id.pxsjbtn);
        khsmbtn = (QMUIRoundButton)root.findViewById(R.id.khsmbtn);
        tcscore = (TextView)root.findViewById(R.id.tcscore);
        hasscore = (TextView)root.findViewById(R.id.hasscore);
        ispass = (TextView)root.findViewById(R.id.ispass);

        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        // The list's size does not follow its content, so adapter changes do not trigger a
        // relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager  = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is attached before any load starts, so onSuccess can call
        // notifyDataSetChanged on it right away.
        adapter = new CourseAdapter();
        recyclerView.setAdapter(adapter);

        // Missing keys fall back to Bundle defaults: showjoin becomes 0, which takes the loaddata
        // path, and timeout becomes false. The id is read before the loads because both put it in
        // the request.
        Bundle args = getArguments();
        id = args.getString("id");
        timeout = args.getBoolean("timeout");
        showjoin = args.getInt("showjoin");
        initTopBar();

        // Unboxes showjoin. getInt never returns null, so this cannot throw here.
        if(showjoin==3) {
            //拉去App接口
            loadstatus();
            // loadstatus runs first so that the join button and the hidden rows are set up before
            // the response arrives.
            loadappdata();
        }else{
            loaddata();
        }

        return root;
    }


    /**
     * Sets up the not-joined view: it shows the join button and the course list, and then wires
     * the button to either an expired message or a confirm dialog.
     */
    private void loadstatus(){
        joinbtn.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        // timeout false means the class has expired: the button keeps its place but its label and
        // click only show the expired text, and the exam and survey rows stay visible.
        if(!timeout){
            //专题班已经过期
            joinbtn.setText("专题班已过期");
            joinbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToastUtils.showToast("专题班已过期，无法加入");
                }
            });
        }else{
            // A joinable class hides the exam and survey rows, because the user cannot use them
            // before joining.
            showexbtn.setVisibility(View.GONE);
            showwj.setVisibility(View.GONE);
            joinbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new QMUIDialog.MessageDialogBuilder(getContext())
                            .setTitle("专题班报名")
                            .setMessage("您是否要报名参加该专题班学习?")
                            .addAction("否", new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    dialog.dismiss();
                                }
                            })
                            .addAction("是", new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    //报名成功调用接口
                                    loaddata();
                                    dialog.dismiss();
                                    // Setting showjoin to 0 lifts the CourseAdapter click block
                                    // for this instance. popBackStack then closes the page, as the
                                    // toast asks the user to reopen it.
                                    showjoin = 0;
                                    ToastUtils.showToast("加入专题班成功,数据更新,请重新进入");
                                    popBackStack();
                                }
                            })
                            .create()
                            .show();
                }
            });
        }
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }

    /**
     * Adds a back arrow that pops this fragment and titles the bar with the app name, not with the
     * class name.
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
     * Fetches class details for a user who has not joined. The response nests everything under
     * "thematicclasslist", with "thematicClass" and a lowercase "courselist".
     */
    private void loadappdata(){
        Map<String, String> map = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appcustomeruuid",AppClient.APPUUID);
        jsonObject.put("tid",id);
        jsonObject.put("a_t",1);
        // The request fields are serialised into JSON and wrapped by JWTUtil.createJWT together
        // with the user id. The token is then sent as the single "requestvalue" form entry, the
        // same way in every request in this file.
        map.put("requestvalue",JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),600000L,null));
        mCompositeSubscription.add(AppClient.getApiService()
                .appthematicClassdetail(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(final JSONObject jsonObject) {
                        // Any missing level here yields null and throws at the next getJSONObject
                        // call, before any view is updated.
                        JSONObject res = jsonObject.getJSONObject("thematicclasslist");
                        JSONObject tcobj = res.getJSONObject("thematicClass");
                        final ThematicClass tc = tcobj.toJavaObject(ThematicClass.class);

                        // These fields are stored so that the dialog listeners below and the
                        // course click handler can read them later.
                        nr = tc.getContent();
                        kh = tc.getExplain();
                        sdt = tc.getStartTime();
                        edt = tc.getEndTime();
                        //学习时间 dialog
                        pxsjbtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new QMUIDialog.MessageDialogBuilder(getActivity())
                                        .setTitle("培训时间")
                                        .setMessage(tc.getStartTime().substring(0,Math.min(10,tc.getStartTime().length()))+" 至 "+tc.getEndTime().substring(0,Math.min(10,tc.getEndTime().length())))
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
                            public void onClick(View view) {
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
                            public void onClick(View view) {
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

                        // This variant reads the required score from "thematicscore", while
                        // loaddata reads "reachthematicscore".
                        tcscore.setText(res.getJSONObject("thematicClass").getString("thematicscore"));
                        // A user who has not joined has no record, so the earned score is fixed at
                        // 0 and the status at not passed.
                        hasscore.setText("0");
                        ispass.setText("未通过");
                        // The image URL is the resource prefix plus imagePath as it is; a null
                        // path becomes the text "null" in the URL.
                        Picasso.get().load("http://www.portal.example/resources/"+tc.getImagePath()).into(imageview);
                        courses.clear();
                        JSONArray jsonArray = res.getJSONArray("courselist");
                        List<CourseWarp> tem = new ArrayList<>();
                        // Courses are parsed into a temporary list first and added in one step, so
                        // the adapter sees one complete change.
                        for(int i=0; i<jsonArray.size(); i++){
                            JSONObject cur = jsonArray.getJSONObject(i);
                            CourseWarp courseWarp = cur.toJavaObject(CourseWarp.class);
                            tem.add(courseWarp);
                        }
                        courses.addAll(tem);
                        adapter.notifyDataSetChanged();
                    }
                }));
    }

    /**
     * Fetches the joined user's detail: the class, the ThematicClassUser record with study and
     * score, and "courseList". It also wires the exam, survey and dialog buttons from that data.
     */
    private void loaddata(){
        // The join button is hidden and the list is shown, since this path also runs right after
        // the user joins from loadstatus.
        if(joinbtn.getVisibility() == View.VISIBLE){
            joinbtn.setVisibility(View.GONE);
        }
        if(recyclerView.getVisibility() == View.GONE)
            recyclerView.setVisibility(View.VISIBLE);
        Map<String, String> map = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appcustomeruuid",AppClient.APPUUID);
        jsonObject.put("tid",id);
        jsonObject.put("a_t",1);
        map.put("requestvalue",JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),600000L,null));
        mCompositeSubscription.add(AppClient.getApiService()
                .thematicClassdetail(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(final JSONObject jsonObject) {
                        // This endpoint wraps its data in "map". Note the camel-case "courseList",
                        // which differs from loadappdata's "courselist".
                        JSONObject res = jsonObject.getJSONObject("map");
                        JSONObject tcobj = res.getJSONObject("thematicClass");
                        final ThematicClass tc = tcobj.toJavaObject(ThematicClass.class);

                        // study, score and pscore are boxed. The exam gate below unboxes them, so
                        // score and reachthematicscore must be present when the exam button is
                        // pressed; a missing study counts as not passed.
                        final Integer study = res.getJSONObject("ThematicClassUser").getInteger("study");
                        final Float score = res.getJSONObject("ThematicClassUser").getFloat("score");
                        final Float pscore = res.getJSONObject("thematicClass").getFloat("reachthematicscore");
                        sdt = tc.getStartTime();
                        edt = tc.getEndTime();

                        // Concatenating the Float prints its decimal form, so a pscore of 20 gives
                        // "完成20.0学时课程学习后方可参加测试", and a missing value prints "null".
                        wctx.setText("完成"+pscore+"学时课程学习后方可参加测试");

                        // Without an exam id, both the exam button row and the exam status row are
                        // hidden, and joinexam gets no listener.
                        if(tc.getExamid()==null || "".equals(tc.getExamid())){
                            showexbtn.setVisibility(View.GONE);
                            showex.setVisibility(View.GONE);
                        }else {
                            joinexam.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // If study is 1 the score is not checked. Otherwise score is
                                    // compared with pscore: study 0, score 12.5 and pscore 20 give
                                    // the "not finished" toast, while a score of 20 opens the exam
                                    // lookup.
                                    if ((study != null && study == 1) || score>=pscore) {
                                        Map<String, String> exammap = new HashMap<>();
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("appcustomeruuid", AppClient.APPUUID);
                                        jsonObject.put("examid", tc.getExamid());
                                        jsonObject.put("a_t", 1);
                                        exammap.put("requestvalue", JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 600000L, null));
                                        // Looks up this user's record for the exam, so that the
                                        // click either opens the answer screen or reports the
                                        // result.
                                        mCompositeSubscription.add(AppClient.getApiService()
                                                .myexamdetail(exammap)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new SubscriberCallBack<JSONObject>() {
                                                    @Override
                                                    protected void onSuccess(final JSONObject jsonObject) {
                                                        String eid = "";
                                                        if(jsonObject.containsKey("examUserMarkScoreList")){
                                                            JSONArray jsonArray = jsonObject.getJSONArray("examUserMarkScoreList");
                                                            if(jsonArray.size() > 0){
                                                                JSONObject cur = jsonArray.getJSONObject(0);
                                                                eid = cur.getString("iid");
                                                            }
                                                        }

                                                        // This pscore is the exam pass mark from "examuser",
                                                        // and it shadows the study-hours pscore of the outer
                                                        // scope inside this callback.
                                                        Integer rcount = jsonObject.getJSONObject("exam").getInteger("reexamcount");//获取考试次数
                                                        Float uscore = jsonObject.getJSONObject("examuser").getFloat("scores");//获取考试分数
                                                        Float pscore = jsonObject.getJSONObject("examuser").getFloat("passscore");//获取及格分数

                                                        // A retake is only offered when reexamcount is -1
                                                        // and the score is below the pass mark. For example,
                                                        // count -1, score 50 and pass mark 60 open the exam;
                                                        // count -1 with a score of 70 reports passed; count
                                                        // 2 with a score of 50 reports not passed. All three
                                                        // values are unboxed, so each must be present.
                                                        boolean retake = false;
                                                        if(rcount==-1) retake = true;
                                                        if(uscore>=pscore) retake = false;
                                                        if(retake){//重考
                                                            // ExamAnswerFragment gets the exam-user iid, the
                                                            // exam id, the name, the time length, the exam
                                                            // creation id and the paper id, all taken from this
                                                            // response.
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("examuseriid", jsonObject.getJSONObject("examuser").getString("iid"));
                                                            bundle.putString("examid", tc.getExamid());
                                                            bundle.putString("name", jsonObject.getJSONObject("exam").getString("name"));
                                                            bundle.putString("len",jsonObject.getJSONObject("examuser").getString("timelen"));
                                                            bundle.putString("examCreateId",jsonObject.getJSONObject("examuser").getString("examCreateId"));
                                                            bundle.putString("paperid",jsonObject.getJSONObject("examuser").getString("paperid"));
                                                            startFragment(ExamAnswerFragment.newInstance(bundle));
                                                        }else{
                                                            // Any other case has no retake, so only the outcome
                                                            // is reported, using the same score comparison as
                                                            // above.
                                                            if(uscore < pscore){
                                                                ToastUtils.showToastLong("考试未通过");
                                                            }else{
                                                                ToastUtils.showToastLong("考试已通过");
                                                            }
                                                        }
                                                    }
                                                }));
                                    } else {
                                        ToastUtils.showToastLong("您尚未完成" + pscore + "学时的课程学习");
                                    }
                                }
                            });
                        }

                        //问卷
                        if(tc.getSurveyid()!=null && !"".equals(tc.getSurveyid())){
                            // With a survey id, the button opens a WebViewFragment on the survey
                            // page, with the survey id and the current user id as query
                            // parameters.
                            joinwenj.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    WebViewFragment webViewFragment = WebViewFragment.newInstance("http://mobile.portal.example/api" +
                                            "/survey/surveyshowapp.do?surveyid="+tc.getSurveyid()+"&surveyuserid="+AppClient.UID,true);
                                    startFragment(webViewFragment);
                                }
                            });
                        }else{
                            // With no survey the whole survey row is hidden, so joinwenj keeps no
                            // listener.
                            showwj.setVisibility(View.GONE);
                        }

                        // Same three dialogs as in loadappdata, rebuilt here so that they read
                        // this response's times and text.
                        nr = tc.getContent();
                        kh = tc.getExplain();
                        //学习时间 dialog
                        pxsjbtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new QMUIDialog.MessageDialogBuilder(getActivity())
                                        .setTitle("培训时间")
                                        .setMessage(tc.getStartTime().substring(0,Math.min(10,tc.getStartTime().length()))+" 至 "+tc.getEndTime().substring(0,Math.min(10,tc.getEndTime().length())))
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
                            public void onClick(View view) {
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
                            public void onClick(View view) {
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

                        // The required score shown here is the same reachthematicscore value used
                        // as pscore in the exam gate.
                        tcscore.setText(res.getJSONObject("thematicClass").getString("reachthematicscore"));
                        ispass.setText(getstatus(study));
                        // examstat only changes when the study is passed; otherwise it keeps
                        // whatever text the layout gives it.
                        if(study!=null&&study==1) examstat.setText("已通过");
                        // Shown as the raw string from the record, with no rounding, unlike
                        // getscore.
                        hasscore.setText(res.getJSONObject("ThematicClassUser").getString("score"));
                        Picasso.get().load("http://www.portal.example/resources/"+tc.getImagePath()).into(imageview);
                        courses.clear();
                        // A missing "courseList" makes jsonArray null and throws at size(), after
                        // the header views have already been filled.
                        JSONArray jsonArray = res.getJSONArray("courseList");
                        List<CourseWarp> tem = new ArrayList<>();
                        for(int i=0; i<jsonArray.size(); i++){
                            JSONObject cur = jsonArray.getJSONObject(i);
                            CourseWarp courseWarp = cur.toJavaObject(CourseWarp.class);
                            tem.add(courseWarp);
                        }
                        courses.addAll(tem);
                        adapter.notifyDataSetChanged();
                    }
                }));
    }

    /**
     * Maps the study flag to a label: only 1 means passed, and null or any other number gives not
     * passed.
     */
    private String getstatus(Integer status){
        if(status==null) return "未通过";
        if(status==1) return "已通过";
        return "未通过";
    }

    /**
     * Shows a score as its whole-number part, so 87.9 gives "87" and null gives "0".
     */
    private String getscore(Double score){
        if(score==null) return "0";
        return String.valueOf(score.intValue());
    }

    /**
     * Keeps the caller's Bundle as the fragment arguments, which onCreateView reads.
     */
    public static BaseFragment newInstance(Bundle args) {
        ThematicClassDetailFragment detailFragment = new ThematicClassDetailFragment();
        detailFragment.setArguments(args);
        return detailFragment;
    }

    /**
     * Lists the courses held in the outer courses list. Each row shows the name, an optional
     * lecturer prefix, the hours, the length and the progress, and a click opens the course or its
     * micro-course list after the join and time checks.
     */
    public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseItemViewHolder>{
        @Override
        public CourseItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tc_course_item,viewGroup,false);
            final CourseItemViewHolder vh = new CourseItemViewHolder(view);
            // The listener is set once per holder and reads vh.id and vh.iswk when clicked, so it
            // always uses the values from the latest bind.
            vh.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // Users who have not joined cannot open courses, and this check runs before
                    // the time check.
                    if(showjoin == 3){
                        //没加入情况
                        ToastUtils.showToastLong("请先参加专题班，再进行学习。");
                        return;
                    }

                    //判断时间
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    boolean isInTime = false;
                    try {
                        isInTime = DateTimeUtils.belongCalendar(new Date(),sdf.parse(sdt),sdf.parse(edt));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(!isInTime){
                        ToastUtils.showToastLong("专题班课程已经结束.");
                        return;
                    }

                    Bundle bundle = new Bundle();
                    // For micro-courses (iswk 1), WeikeListFragment receives only the course id in
                    // bundle2; the "ztb" flag goes into the unused bundle. Other courses get both
                    // the id and "ztb" in LearnCourseFragment's bundle.
                    if(vh.iswk == 1){
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("cid", vh.id);
                        bundle.putInt("ztb",1);

                        WeikeListFragment ew = WeikeListFragment.newInstance(bundle2);
                        startFragment(ew);
                    }else {
                        bundle.putString("cid", vh.id);
                        bundle.putInt("ztb",1);
                        BaseFragment fragment = LearnCourseFragment.newInstance(bundle);
                        startFragment(fragment);
                    }
                }
            });
            return vh;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int i) {
            return i;
        }

        @Override
        public void onBindViewHolder(CourseItemViewHolder courseItemViewHolder, int i) {
            // The holder stores the id and the micro-course flag that the click listener reads
            // later.
            courseItemViewHolder.id = courses.get(i).getCourse().getId();
            courseItemViewHolder.iswk = courses.get(i).getCourse().getMicrocourse();
            // When SharedSpaces holds an entry under the course id, that value is shown in 【】
            // before the name; otherwise the plain name is shown.
            if(SharedSpaces.get().exist(courses.get(i).getCourse().getId())) {
                String lecturer = SharedSpaces.get().get(courses.get(i).getCourse().getId());
                courseItemViewHolder.coursename.setText("【" + lecturer + "】" + courses.get(i).getCourse().getName());
            }
            else
             courseItemViewHolder.coursename.setText(courses.get(i).getCourse().getName());

            String nstxt = courses.get(i).getCourse().getTotalscore() + "";
            courseItemViewHolder.szly.setText("学时:"+nstxt);
            // A null or empty course length hides the length view; any other value is formatted by
            // DateTimeUtils.formattime.
            if(courses.get(i).getCourse().getCourselen()==null || "".equals(courses.get(i).getCourse().getCourselen())){
                courseItemViewHolder.xxrs.setVisibility(View.GONE);
            }else
                courseItemViewHolder.xxrs.setText("时长:" +DateTimeUtils.formattime(courses.get(i).getCourse().getCourselen()));
            // A null percentage counts as 0. Then 0 hides the badge and stops binding, 1 to 99
            // shows the partial text in the theme colour (45 gives "已学习:45%"), and 100 or any
            // other value shows "完成" in blue.
            Integer pct = courses.get(i).getPrecent();
            if(pct==null) pct = 0;
            if(pct==0){
                courseItemViewHolder.status.setVisibility(View.GONE);
                return;
            }
            if(pct > 0 && pct < 100){
                courseItemViewHolder.status.setText("已学习:"+pct+"%");
                courseItemViewHolder.status.setBackgroundColor(getResources().getColor(R.color.app_color_theme_2));
            }
            else{
                courseItemViewHolder.status.setText("完成");
                courseItemViewHolder.status.setBackgroundColor(getResources().getColor(R.color.app_color_blue));
            }
        }

        @Override
        public int getItemCount() {
            return courses.size();
        }

        /**
         * Holds the row views plus the id and micro-course flag from the last bind.
         */
        public class CourseItemViewHolder extends RecyclerView.ViewHolder{

            TextView coursename,szly,xxrs,status;
            View selfview;
            String id;
            Integer iswk;

            public CourseItemViewHolder(View itemView) {
                super(itemView);
                selfview = itemView;
                coursename = (TextView)itemView.findViewById(R.id.coursename);
                szly = (TextView)itemView.findViewById(R.id.szly);
                xxrs = (TextView)itemView.findViewById(R.id.xxrs);
                status = (TextView)itemView.findViewById(R.id.status);
            }
        }
    }

    /**
     * Two-row accordion with the content text (row 0) and the assessment text (row 1), from nr and
     * kh. At most one row is open at a time, tracked by selectedItem.
     */
    private class ExplainAdapter extends RecyclerView.Adapter<ExplainAdapter.ViewHolder>{

        private static final int UNSELECTED = -1;
        /**
         * The adapter position of the open row, or UNSELECTED (-1) when none is open.
         */
        private int selectedItem = UNSELECTED;
        /**
         * Kept so that a holder can find the open row's holder and scroll the list.
         */
        private RecyclerView recyclerView;

        public ExplainAdapter(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_item, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind();
        }

        @Override
        public int getItemCount() {
            // Always two rows, matching the two cases handled in bind.
            return 2;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int i) {
            return i;
        }

        public class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {

            /**
             * Expansion changes are reported to this holder, which scrolls the row into view while
             * it opens.
             */
            private ExpandableLayout expandableLayout;
            private TextView expandButton,content;
            View expbtn;

            public ViewHolder(View itemView) {
                super(itemView);

                expandableLayout = (ExpandableLayout) itemView.findViewById(R.id.expandable_layout);
                expandableLayout.setInterpolator(new OvershootInterpolator());
                expandableLayout.setOnExpansionUpdateListener(this);

                expandButton = (TextView) itemView.findViewById(R.id.expand_button);
                expbtn = itemView.findViewById(R.id.expbtn);
                expbtn.setOnClickListener(this);

                content = (TextView) itemView.findViewById(R.id.content);
            }

            public void bind() {
                // The row text comes from the position and the expanded state from selectedItem.
                // setExpanded with false skips the animation, so a rebound row shows its state at
                // once.
                final int pos = getAdapterPosition();
                final boolean isSelected = pos == selectedItem;
                if(pos == 0){
                    expandButton.setText("培训内容");
                    content.setText(nr);
                    expandButton.setSelected(isSelected);
                    expandableLayout.setExpanded(isSelected,false);
                }
                if(pos == 1){
                    expandButton.setText("考核说明");
                    expandButton.setSelected(isSelected);
                    content.setText(kh);
                    expandableLayout.setExpanded(isSelected,false);
                }

            }

            @Override
            public void onClick(View v) {
                // First collapses the row that is open, if its holder is on screen;
                // findViewHolderForAdapterPosition returns null for UNSELECTED or for rows not
                // shown.
                ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(selectedItem);
                if (holder != null) {
                    holder.expandButton.setSelected(false);
                    holder.expandableLayout.collapse();
                }

                int position = getAdapterPosition();
                // Tapping the open row leaves it collapsed by the step above and clears the
                // selection. Tapping another row opens it: with row 0 open, tapping row 1 closes
                // row 0, opens row 1 and sets selectedItem to 1.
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
                // Scrolls only during expansion, so that the opening row's content comes into
                // view; collapsing does not move the list.
                if (state == ExpandableLayout.State.EXPANDING) {
                    recyclerView.smoothScrollToPosition(getAdapterPosition());
                }
            }
        }
    }

}
