package com.zalvafen.ahgbjyv2.utils;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.ahgbjyv2.AhgbjyApplication;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.fragment.listen.event.RxBus;
import com.zalvafen.ahgbjyv2.fragment.listen.event.StartTraceEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.StopTraceEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.TraceErrorEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.UpdateTraceEvent;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;

import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 视频学时计时：MainActivity 把 RxBus 上的 Start/Update/StopTraceEvent 转到这里。
 * 联网时通过 tracetime.do 上报 start / trace / end；无网络时记入 SQLiteDB 的 study_trace，
 * 以后由离线学时上报（outLineClassTime.do）补传。
 */
public class TraceTimeService {
    private static final String TAG = "TraceTimeService";
    private static TraceTimeService instance;

    private StartTraceEvent current;   //正在计时的视频
    private String traceid;            //服务器返回的计时id
    private String localid;            //离线计时记录id

    public static synchronized TraceTimeService getInstance() {
        if (instance == null) {
            instance = new TraceTimeService();
        }
        return instance;
    }

    /**
     * A second start for the same chapter and media (onStart then statePlaying) is ignored; a
     * start for another one ends the open trace first.
     */
    public synchronized void startTrace(StartTraceEvent event) {
        if (current != null) {
            if (same(current.getCcid(), event.getCcid()) && same(current.getCurrentpath(), event.getCurrentpath())) {
                return;
            }
            end(event.getSchedule());
        }
        current = event;
        Context context = AhgbjyApplication.getContext();
        if (!NetWork.checkNetWork(context)) {
            localid = Utils.getID();
            SQLiteDB db = new SQLiteDB(context);
            db.startTrace(localid, event.getCid(), event.getCcid());
            db.close();
            Log.d(TAG, "offline trace " + localid);
            return;
        }
        final StartTraceEvent started = event;
        send(body("start", event.getSchedule()), new SubscriberCallBack<JSONObject>() {
            @Override
            protected void onSuccess(JSONObject data) {
                synchronized (TraceTimeService.this) {
                    if (current != started) {
                        return;
                    }
                    traceid = data == null ? null : data.getString("traceid");
                    Log.d(TAG, "load TraceID " + traceid);
                    if (traceid == null) {
                        current = null;
                        RxBus.getInstance().post(new TraceErrorEvent());
                    }
                }
            }

            @Override
            protected void onFailure(ResultResponse response) {
                synchronized (TraceTimeService.this) {
                    if (current == started) {
                        current = null;
                    }
                }
                RxBus.getInstance().post(new TraceErrorEvent());
            }
        });
    }

    //定时上报，schedule 为当前播放位置(ms)
    public synchronized void onTrace(UpdateTraceEvent event) {
        if (current == null) {
            return;
        }
        if (localid != null) {
            SQLiteDB db = new SQLiteDB(AhgbjyApplication.getContext());
            db.updateTrace(localid);
            db.close();
            return;
        }
        if (traceid == null) {
            return;
        }
        send(body("trace", event.getSchedule()), new SubscriberCallBack<JSONObject>() {
            @Override
            protected void onSuccess(JSONObject data) {
                Log.d(TAG, "trace ok");
            }

            @Override
            protected void onFailure(ResultResponse response) {
                Log.d(TAG, "trace error " + response.msg);
                // code 3: the server stopped timing this study
                if (response.code != null && response.code == 3) {
                    RxBus.getInstance().post(new TraceErrorEvent());
                }
            }
        });
    }

    public synchronized void stoptrace(StopTraceEvent event) {
        Log.d(TAG, "stop " + event);
        if (current != null) {
            end(event.getSchedule());
        }
    }

    private void end(long schedule) {
        if (localid != null) {
            SQLiteDB db = new SQLiteDB(AhgbjyApplication.getContext());
            db.stopTrace(localid);
            db.close();
        } else if (traceid != null) {
            send(body("end", schedule), new SubscriberCallBack<JSONObject>() {
                @Override
                protected void onSuccess(JSONObject data) {
                    Log.d(TAG, "stoptrace OK");
                }
            });
        }
        current = null;
        traceid = null;
        localid = null;
    }

    private Map<String, String> body(String type, long schedule) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appcustomeruuid", AppClient.APPUUID);
        jsonObject.put("courseid", current.getCid());
        jsonObject.put("type", type);
        jsonObject.put("catalogname", current.getCurrentpath());
        jsonObject.put("isStudy", current.getZtb());
        if (traceid != null) {
            jsonObject.put("trace_id", traceid);
        }
        jsonObject.put("schedule", schedule);
        jsonObject.put("device", 1);
        jsonObject.put("ccid", current.getCcid());
        Map<String, String> body = new HashMap<>();
        body.put("requestvalue", JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 600000L, null));
        return body;
    }

    private void send(Map<String, String> body, SubscriberCallBack<JSONObject> callBack) {
        AppClient.getApiService().tracetime(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callBack);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
