/*
 * Exposes methods to JavaScript in a page hosted by AgentWeb, letting the page open native
 * fragments and trigger authenticated requests. Every request follows one pattern: a JSON payload
 * holds AppClient.APPUUID, an id and a_t set to 1, is wrapped by JWTUtil.createJWT under
 * AppClient.UID and is sent as "requestvalue". The call runs on the IO scheduler, its reply is
 * handled on the main thread, and the subscription is kept in mCompositeSubscription. getTcInfo
 * fills the tcdata map that getTcInfoData returns, so the page must call getTcInfo and let its
 * reply arrive before reading. All navigation goes through baseFragment.start.
 */
package com.zalvafen.ahgbjyv2.utils;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.just.agentweb.AgentWeb;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.ThematicClassDetailFragment;
import com.zalvafen.ahgbjyv2.fragment.WebViewFragment;
import com.zalvafen.ahgbjyv2.fragment.course.WeikeListFragment;
import com.zalvafen.ahgbjyv2.fragment.exam.ExamAnswerFragment;
import com.zalvafen.ahgbjyv2.fragment.personal.CertificateListFragment;
import com.zalvafen.ahgbjyv2.model.ThematicClass;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;

import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The bridge is bound to one WebViewFragment, which hosts every fragment these methods open.
 */
public class AndroidInterface {

    private Context context;
    private AgentWeb agent;
    private WebViewFragment baseFragment;
    /**
     * Holds every request subscription made through this bridge, including the nested exam-detail
     * request that joinExam starts inside its first reply.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Filled key by key in getTcInfo's reply and serialized whole by getTcInfoData. Keys survive
     * across calls, so a later reply overwrites values but leaves examstat, xxwc and scorelimit
     * from an earlier class when its branch does not write them.
     */
    private Map<String,String> tcdata = new HashMap<>();

    public AndroidInterface(AgentWeb agent, Context context, WebViewFragment baseFragment) {
        this.agent = agent;
        this.context = context;
        this.baseFragment = baseFragment;
    }

    /**
     * Opens the course fragment for cid with ztb fixed at 0, the same bundle that the "0" branch
     * of playcourse builds.
     */
    @JavascriptInterface
    public void callAndroid(String cid){
        Bundle bundle =new Bundle();
        bundle.putString("cid", cid);
        bundle.putInt("ztb", 0);
        baseFragment.start(LearnCourseFragment.newInstance(bundle));
    }

    @JavascriptInterface
    public void playcourse(String cid,String enttype){
        // A null enttype defaults to "0". Only exactly "0" opens LearnCourseFragment, and any
        // other value, such as "1", opens WeikeListFragment with the same bundle.
        if (enttype == null) enttype="0";
        Bundle bundle =new Bundle();
        bundle.putString("cid", cid);
        bundle.putInt("ztb", 0);
        if (enttype.equals("0")) {
            baseFragment.start(LearnCourseFragment.newInstance(bundle));
        }
        else
            baseFragment.start(WeikeListFragment.newInstance(bundle));
    }

    @JavascriptInterface
    public String getTcInfoData(){
        // Returns whatever getTcInfo has stored so far, which is "{}" before its first reply.
        return JSON.toJSONString(tcdata);
    }

    @JavascriptInterface
    public String encryption(String reqvalue){
        // Keys the page already set for appcustomeruuid or a_t are overwritten, because put
        // replaces them.
        JSONObject jsonObject= JSONObject.parseObject(reqvalue);
        jsonObject.put("appcustomeruuid", AppClient.APPUUID);
        jsonObject.put("a_t",1);
        // Uses the same createJWT arguments as the requests below, so the page can build its own
        // requestvalue.
        String encrypted= JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),600000,null);
        return encrypted;
    }

    @JavascriptInterface
    public void jumpcertificate(){
        CertificateListFragment certificateListFragment=new CertificateListFragment();
        baseFragment.start(certificateListFragment);
    }


    @JavascriptInterface
    public void joinExam(String tid,String eid){
        // Joining runs two checks in order: the class detail decides whether the exam can be
        // reached, and only then the exam detail decides whether answering starts.
        Map<String,String> mapEnc=new HashMap<>();
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("appcustomeruuid",AppClient.APPUUID);
        jsonObject.put("tid",tid);
        jsonObject.put("a_t", 1);
        String encrypted=JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),600000,null);
        mapEnc.put("requestvalue",encrypted);

        mCompositeSubscription.add(AppClient.getApiService().thematicClassdetail(mapEnc)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>(){
                    @Override
                    protected void onSuccess(JSONObject t) {
                        ThematicClass tc=t.getJSONObject("map").getJSONObject("thematicClass").toJavaObject(ThematicClass.class);
                        //1为已通过，0为未通过
                        Integer study=t.getJSONObject("map").getJSONObject("ThematicClassUser").getInteger("study");
                        //当前学时
                        Float lastscore=t.getJSONObject("map").getJSONObject("ThematicClassUser").getFloat("score");
                        //专题最低通过【完成】学时
                        Float reachscore=t.getJSONObject("map").getJSONObject("thematicClass").getFloat("reachthematicscore");
                        // A passed class stops here with a toast, and neither the hours nor the
                        // exam are checked.
                        if (study.intValue()==1){
                            ToastUtils.showToastLong("您的专题班已经通过");
                        }
                        else if (lastscore >= reachscore){
                            Map<String,String> mapEnc=new HashMap<>();
                            JSONObject jsonObject=new JSONObject();
                            jsonObject.put("appcustomeruuid",AppClient.APPUUID);
                            // This payload carries examid instead of tid and is otherwise built
                            // like the first request.
                            jsonObject.put("examid",eid);
                            jsonObject.put("a_t", 1);
                            String encrypted=JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),600000,null);
                            mapEnc.put("requestvalue",encrypted);
                            mCompositeSubscription.add(AppClient.getApiService().myexamdetail(mapEnc)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new SubscriberCallBack<JSONObject>(){
                                        @Override
                                        protected void onSuccess(JSONObject t) {
                                            if (t.containsKey("examUserMarkScoreList")) {
                                                JSONArray examUserMarkScoreList = t.getJSONArray("examUserMarkScoreList");
                                                if (examUserMarkScoreList.size() > 0) {
                                                    examUserMarkScoreList.getJSONObject(0).getString("iid");
                                                }
                                            }
                                            Integer reexamcount=t.getJSONObject("exam").getInteger("reexamcount");
                                            float scores=t.getJSONObject("examuser").getFloat("scores");//分数
                                            float passscore=t.getJSONObject("examuser").getFloat("passscore");//分数线

                                            // A reexamcount of -1 is the only value that allows
                                            // entering the exam again.
                                            boolean reexamFlag=(reexamcount.intValue()==-1)?true:false;
                                            boolean isPass=scores>=passscore;
                                            // The answer screen opens only when a retake is
                                            // allowed and the score is below the pass mark. For
                                            // example, scores 55 with passscore 60 and reexamcount
                                            // -1 opens it, while 60 against 60 reports a pass
                                            // instead.
                                            if(reexamFlag && !isPass){
                                                //未通过
                                                Bundle bundle = new Bundle();
                                                // Bundle values come from the examuser and exam
                                                // objects in this reply, and eid comes from the
                                                // page's original call.
                                                bundle.putString("examuseriid", t.getJSONObject("examuser").getString("iid"));
                                                bundle.putString("examid",eid);
                                                bundle.putString("name", t.getJSONObject("exam").getString("name"));
                                                bundle.putString("len", t.getJSONObject("examuser").getString("timelen"));
                                                bundle.putString("examCreateId", t.getJSONObject("examuser").getString("examCreateId"));
                                                bundle.putString("paperid", t.getJSONObject("examuser").getString("paperid"));
                                                baseFragment.start(ExamAnswerFragment.newInstance(bundle));

                                            }
                                            else{
                                                // Reached when a retake is not allowed or the score
                                                // already passes, so the toast only reports the
                                                // outcome.
                                                if(scores<passscore){
                                                    //未通过
                                                    ToastUtils.showToastLong("考试未通过");
                                                }else{
                                                    ToastUtils.showToastLong("考试已通过");
                                                }

                                            }
                                        }
                                    }));

                        }
                        else{
                            // reachscore is concatenated as a Float, so a threshold of 30 is shown
                            // as 30.0.
                            ToastUtils.showToastLong("您尚未完成"+ reachscore +"学时的课程学习");
                        }
                    }
                })
        );
    }

    @JavascriptInterface
    public void getarlist(String tid){
        Map<String,String> mapEnc=new HashMap<>();
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("appcustomeruuid",AppClient.APPUUID);
        jsonObject.put("tid",tid);
        jsonObject.put("a_t", 1);
        String encrypted=JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),600000,null);
        mapEnc.put("requestvalue",encrypted);
        mCompositeSubscription.add(AppClient.getApiService().thematicclassarticlelist(mapEnc)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>(){
                    @Override
                    protected void onSuccess(JSONObject t) {
                        System.out.println(t);
                    }

                })
        );

    }

    @JavascriptInterface
    public void getTcInfo(String tid){
        // Sends the same class-detail request as the first stage of joinExam, but instead of
        // navigating, the reply copies the class fields into tcdata for getTcInfoData.
        Map<String,String> mapEnc=new HashMap<>();
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("appcustomeruuid",AppClient.APPUUID);
        jsonObject.put("tid",tid);
        jsonObject.put("a_t", 1);
        String encrypted=JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),600000,null);
        mapEnc.put("requestvalue",encrypted);
        mCompositeSubscription.add(AppClient.getApiService().thematicClassdetail(mapEnc)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>(){
                    @Override
                    protected void onSuccess(JSONObject t) {
                        ThematicClass tc=t.getJSONObject("map").getJSONObject("thematicClass").toJavaObject(ThematicClass.class);
                        //1为已通过，0为未通过
                        Integer study=t.getJSONObject("map").getJSONObject("ThematicClassUser").getInteger("study");
                        //当前学时
                        Float lastscore=t.getJSONObject("map").getJSONObject("ThematicClassUser").getFloat("score");
                        //专题最低通过【完成】学时
                        Float reachscore=t.getJSONObject("map").getJSONObject("thematicClass").getFloat("reachthematicscore");
                        tcdata.put("title",tc.getTitle());
                        tcdata.put("nr",tc.getContent());
                        tcdata.put("pscore",String.valueOf(reachscore));
                        tcdata.put("kh",tc.getExamid());
                        tcdata.put("sdt",tc.getStartTime());
                        tcdata.put("edt",tc.getEndTime());
                        // Keeps the first ten characters of the start and end times, so both
                        // strings must be at least that long or substring throws.
                        tcdata.put("khsj",tc.getStartTime().substring(0,10)+" 至 "+tc.getEndTime().substring(0,10));
                        tcdata.put("tcscore",String.valueOf(tc.getThematicscore()));
                        // hs stores the score string exactly as sent, while pscore and scorelimit
                        // use String.valueOf on the Float, which renders 30 as 30.0.
                        tcdata.put("hs",t.getJSONObject("map").getJSONObject("ThematicClassUser").getString("score"));
                        // getstatus maps 1 to the passed label, and null or any other value to not
                        // passed.
                        tcdata.put("status",getstatus(study));

                        if (study.intValue()==1)
                            tcdata.put("examstat","已通过");
                        // For an unpassed class, xxwc is "0" while lastscore is below reachscore
                        // (for example, 12.0 against 30.0) and "1" once reachscore is reached.
                        // scorelimit is written on both paths.
                        if (study.intValue()!=1){
                            if (lastscore < reachscore){
                                tcdata.put("xxwc","0");
                                tcdata.put("scorelimit",String.valueOf(reachscore));
                            }
                            else{
                                tcdata.put("xxwc","1");
                                tcdata.put("scorelimit",String.valueOf(reachscore));
                            }
                        }
                        // examid holds the same value as kh.
                        tcdata.put("examid",tc.getExamid());
                    }
                })
        );
    }

    private String getstatus(Integer study ){
        // A null status counts as not passed.
        if (study == null) return "未通过";
        if (study.intValue()==1)
            return "已通过";
        return "未通过";
    }

    @JavascriptInterface
    public void jointc(String tid){
        // The class-detail reply is used only as a membership test. A ThematicClassUser entry
        // under map opens the class detail with showjoin 1 and timeout false, and a missing map or
        // missing entry shows the same authorization toast.
        Map<String,String> mapEnc=new HashMap<>();
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("appcustomeruuid",AppClient.APPUUID);
        jsonObject.put("tid",tid);
        jsonObject.put("a_t", 1);
        String encrypted=JWTUtil.createJWT(AppClient.UID,jsonObject.toJSONString(),600000,null);
        mapEnc.put("requestvalue",encrypted);
        mCompositeSubscription.add(AppClient.getApiService().thematicClassdetail(mapEnc)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>(){
                    @Override
                    protected void onSuccess(JSONObject t) {
                        if (t.containsKey("map")){
                            if (t.getJSONObject("map").containsKey("ThematicClassUser")){
                                Bundle bundle = new Bundle();
                                // The captured tid parameter is passed on as id.
                                bundle.putString("id", tid);
                                bundle.putInt("showjoin",1);
                                bundle.putBoolean("timeout", false);
                                baseFragment.start(ThematicClassDetailFragment.newInstance(bundle));
                            }
                            else{
                                ToastUtils.showToastLong("授权专题班，请授权后访问");
                            }
                        }
                        else{
                            ToastUtils.showToastLong("授权专题班，请授权后访问");
                        }

                    }
                })
        );
    }

    @JavascriptInterface
    public void newpage(String loadurl){
        // Opens the URL in a new WebViewFragment, with the true flag passed through as given.
        baseFragment.start(WebViewFragment.newInstance(loadurl,true));
    }

    @JavascriptInterface
    public void closepage(String msg){
        // Closing is delegated to the hosting fragment.
        baseFragment.closePage();
    }

}
