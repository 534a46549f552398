/*
 * Runs the course audio player as an Android Service: clients bind through PlayerBinder and call
 * play(list, ccid, pos) or playccid, while notification buttons arrive as intents in
 * onStartCommand. Every start request goes onto a single-thread executor running playTask, which
 * either resumes a paused player or resets it and prepares the song's path asynchronously;
 * onPrepared then seeks to the saved position, starts playback and begins listening-time tracing.
 * Tracing is a start/trace/end exchange with the server: startTrace obtains a trace id, TraceTask
 * reports every five minutes while that id is set, and stoptrace sends the end report and clears
 * the id on pause, course switch or completion. State such as song, songList, ccid, pos, isPaused
 * and traceid is shared by the binder calls, the executor thread, the timer thread and the
 * main-thread network callbacks.
 */
package com.zalvafen.ahgbjyv2.fragment.listen;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.ahgbjyv2.AhgbjyApplication;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;
import com.zalvafen.ahgbjyv2.db.LocalDB;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.fragment.listen.event.PausePlayingEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.PlayingMusicUpdateEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.RxBus;
import com.zalvafen.ahgbjyv2.fragment.listen.event.StartPlayingEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.TraceErrorEvent;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.NotificationUtils;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PlayService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private static final int NOTIFICATION_ID = 999;
    /**
     * Each action is set on a notification button by initNotificationView and comes back through
     * onStartCommand; favorite and lyric only redraw the notification.
     */
    private static final String ACTION_SIOP_SERVICE = "ahgbjyv2.stop_service";
    private static final String ACTION_PLAY_TOGGLE = "ahgbjyv2.play_toggle";
    private static final String ACTION_PLAY_LAST = "ahgbjyv2.play_last";
    private static final String ACTION_PLAY_NEXT = "ahgbjyv2.play_next";
    private static final String ACTION_FAVORITE = "ahgbjyv2.favorite";
    private static final String ACTION_LYRIC = "ahgbjyv2.lyric";
    private static final String TAG = "PlayService :";


    /**
     * True from the moment a start trace request is sent until it fails, returns no id, or
     * stoptrace runs; it keeps onPrepared and canResumePlay from opening a second trace.
     */
    boolean starttrace = false;
    /**
     * Server trace id of the open listening session, or null when none is open; TraceTask reports
     * only while it is set.
     */
    String traceid = null;
    /**
     * Set true when playback starts or resumes and false on pause, stop and destroy; read by
     * clients through isRunstatus.
     */
    boolean runstatus = false;
    /**
     * Cancelled and replaced on each start or resume, and nulled on pause, so at most one
     * TraceTask schedule is live.
     */
    Timer playtrace = new Timer();
    private MediaPlayer mPlayer;
    /**
     * Set by the error listener and read once by onCompletion, which then shows a toast instead of
     * advancing to the next course.
     */
    boolean haserror = false;
    /**
     * Millisecond offset applied by onPrepared before starting; zero or less starts the course
     * from the beginning.
     */
    long pos = 0;
    private Song song;
    /**
     * Marks a pause that playTask can resume in place instead of reloading the data source.
     */
    private boolean isPaused;
    private List<Song> songList;
    private ExecutorService executorService;
    private PlayerBinder mBinder;
    private RemoteViews mNotificationViewBig;
    private RemoteViews mNotificationViewSmall;
    /**
     * Key that currentSong matches against each Song's ccid to pick the course to play.
     */
    private String ccid;
    private String courseid;
    /**
     * Holds every trace request subscription so onDestroy can cancel those still running.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private long[] vibrate = {0L, 0L, 0L, 0L};

    public PlayService() {
    }


    public int getIswk() {
        return iswk;
    }

    public void setIswk(int iswk) {
        this.iswk = iswk;
    }

    private int iswk;

    public String getCcid() {
        return ccid;
    }

    public void setCcid(String ccid) {
        this.ccid = ccid;
    }

    public String getCourseid() {
        return courseid;
    }

    public void setCourseid(String courseid) {
        this.courseid = courseid;
    }

    /**
     * 该线程任务是启动播放音乐
     */
    private Runnable playTask = new Runnable() {
        @Override
        public void run() {
            // A paused player is resumed as is; the event and notification are sent here because
            // onPrepared will not run for a resume.
            if (canResumePlay()) {
                RxBus.getInstance().post(new StartPlayingEvent());
                showNotification();
                return;
            }
            // 那么播放当前歌曲
            try {
                try {
                    // reset puts the player back in the Idle state, the only state in which
                    // setDataSource is accepted.
                    mPlayer.reset();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if (song != null) {
                    mPlayer.setDataSource(song.getPath());
                    try {
                        // Returns at once; loading continues in the background and onPrepared
                        // starts playback when it is ready.
                        mPlayer.prepareAsync();

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }


            } catch (FileNotFoundException e) {
                noFileWhilePlay(song);
            } catch (IOException e) {
                e.printStackTrace();

            }
        }


    };

    public void setSongList(List<Song> songList) {
        this.songList = songList;
    }

    public List<Song> getSongList() {

        return songList;
    }

    /**
     * 根据课程ID，开始播放课程
     *
     * @param ccid ccid
     */
    public void playccid(String ccid, long pos) {

        // A null ccid leaves the current playback and trace untouched.
        if (ccid == null) {
            return;
        }
        // The end report must go out before song is replaced, because stoptrace reads song and the
        // player position of the course being left.
        if (traceid != null) {
            stoptrace();
        }
        isPaused = false;
        setCcid(ccid);
        // Falls back to the first course of songList when no entry has this ccid.
        song = currentSong();
        this.pos = pos;
        play();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The offset is seeked before start so playback begins at the saved position rather than
        // at zero.
        if (pos > 0) {
            mPlayer.seekTo((int) pos);
        }
        mPlayer.start();
        runstatus = true;
        if (playtrace != null) {
            playtrace.cancel();
        }
        playtrace = new Timer();
        Log.d(TAG, "onPrepared Trace Time");
        // Fixed-rate timer: the first report comes 300000 ms (5 minutes) after start, then one
        // every 5 minutes, run on the Timer's own thread. The earlier course's timer is cancelled
        // above, so only one task reports at a time.
        playtrace.scheduleAtFixedRate(new TraceTask(), 5 * 60 * 1000, 5 * 60 * 1000);
        // A resume after a trace was ended starts a new one; a trace still open is kept.
        if (starttrace == false) {
            startTrace();
        }
        RxBus.getInstance().post(new StartPlayingEvent());
        showNotification();


    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Bound clients cast this to PlayerBinder and call the service's public methods directly.
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        mPlayer = new MediaPlayer();
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The flag lets onCompletion tell an error stop from a normal end of the course.
                haserror = true;
                Log.d(TAG, "OnError - Error code: " + what + " Extra code: "  + extra );
                // Returning false makes MediaPlayer call the OnCompletionListener next, so
                // onCompletion runs and sees haserror.
                return false;

            }
        });

        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnPreparedListener(this);
        mBinder = new PlayerBinder();
        // One worker thread runs the play tasks in submission order, so two tasks never reset and
        // prepare the player at the same time.
        executorService = Executors.newSingleThreadExecutor();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // a sticky restart delivers a null intent
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY_TOGGLE.equals(action)) {
            if (isPlaying()) {
                pause();
            } else {
                play();
            }
        } else if (ACTION_PLAY_NEXT.equals(action)) {
            playNext();
        } else if (ACTION_PLAY_LAST.equals(action)) {
            playLast();
        } else if (ACTION_SIOP_SERVICE.equals(action)) {
            stopService();
        } else if (ACTION_FAVORITE.equals(action)) {
            showNotification();
        } else if (ACTION_LYRIC.equals(action)) {
            showNotification();
        }
        // The system may recreate the service after killing it; the restart intent is then null
        // and matches no action.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // The timer and network subscriptions are stopped before the player is released, since
        // TraceTask reads mPlayer's position.
        if (playtrace != null) {
            playtrace.cancel();
        }
        executorService.shutdown();
        mCompositeSubscription.unsubscribe();
        mPlayer.reset();
        mPlayer.release();
        this.runstatus = false;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    /**
     * Only the list and start offset change; song and ccid keep their values until play or
     * playccid picks a course.
     */
    public void setSong(List<Song> songList, long pos) {
        this.setSongList(songList);
        this.pos = pos;
    }

    public void play() {
        // The actual start runs on the executor thread, so this returns before playback begins.
        executorService.execute(playTask);
    }

    private void stoptrace() {
        // Cleared first so a later onPrepared or resume can open a new trace.
        starttrace = false;
        Log.d(TAG, "stoptrace status " + starttrace + "traceID" + traceid);
        Map<String, String> body = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        // The local progress is stored under the course found by ccid, while the report below uses
        // the song field.
        LocalDB.saveOrUpdatePlayProgress(currentSong().getCcid(), mPlayer.getCurrentPosition());
        jsonObject.put("appcustomeruuid", AppClient.APPUUID);
        jsonObject.put("courseid", song.getCourseid());
        jsonObject.put("type", "end");
        jsonObject.put("catalogname", song.getVideopath());
        jsonObject.put("isStudy", song.getZtb());
        if (traceid != null) {
            jsonObject.put("trace_id", traceid);
        }
        // Nulled before the request completes, so the timer stops reporting for this trace at
        // once.
        traceid = null;
        jsonObject.put("schedule", mPlayer.getCurrentPosition());
        jsonObject.put("device", 1);

        jsonObject.put("ccid", song.getCcid());
        // The JSON payload is sent wrapped in a JWT under the requestvalue key, as in the other
        // trace requests.
        String s = JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 600000L, null);
        body.put("requestvalue", s);

        mCompositeSubscription.add(
                AppClient.getApiService().tracetime(body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SubscriberCallBack<JSONObject>() {
                            @Override
                            protected void onSuccess(JSONObject jsonObject) {
                                // If a new trace was started meanwhile, starttrace is true and its
                                // id is not touched.
                                if (starttrace == false) {
                                    traceid = null;
                                    starttrace = false;
                                }
                                Log.d(TAG, "stoptrace OK");
                            }


                        }));
    }

    /**
     * 开始课程跟踪
     */
    public void startTrace() {
        // Set before the request is sent, so calls made before the reply arrives do not send a
        // second start.
        starttrace = true;
        Map<String, String> body = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appcustomeruuid", AppClient.APPUUID);
        jsonObject.put("courseid", song.getCourseid());
        jsonObject.put("type", "start");
        jsonObject.put("catalogname", song.getVideopath());
        jsonObject.put("isStudy", song.getZtb());
        jsonObject.put("schedule", mPlayer.getCurrentPosition());
        jsonObject.put("device", 1);
        jsonObject.put("ccid", song.getCcid());
        Log.d(TAG, "start trace audio courseid " + song.getCourseid() + " ccid " + song.getCcid());
        String s = JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 600000L, null);
        body.put("requestvalue", s);
        mCompositeSubscription.add(
                AppClient.getApiService().tracetime(body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SubscriberCallBack<JSONObject>() {
                            @Override
                            protected void onSuccess(JSONObject jsonObject) {
                                // The id is read from the traceid key of the reply; a reply
                                // without it leaves traceid null.
                                if (jsonObject != null) {
                                    traceid = jsonObject.getString("traceid");
                                }
                                Log.d(TAG, "load TraceID " + traceid);
                                // Without an id no trace reports can be sent, so the flag is reset
                                // to allow a retry on the next start and a TraceErrorEvent is
                                // posted.
                                if (traceid == null) {
                                    starttrace = false;
                                    RxBus.getInstance().post(new TraceErrorEvent());
                                }
                            }

                            @Override
                            protected void onFailure(ResultResponse response) {
                                super.onFailure(response);
                                // Failure and error also reset the flag so the next start or
                                // resume tries again.
                                starttrace = false;
                            }

                            @Override
                            protected void onError() {
                                super.onError();
                                starttrace = false;
                            }
                        }));

    }

    /**
     * 尝试恢复播放
     */
    public boolean canResumePlay() {
        // Called from playTask on the executor thread; true tells playTask to skip reset and
        // prepare.
        if (isPaused) {
            mPlayer.start();
            runstatus = true;
            isPaused = false;
            if (playtrace != null) {
                playtrace.cancel();
            }
            playtrace = new Timer();
            Log.d(TAG, "TRACETIME START canResumePlay");
            playtrace.scheduleAtFixedRate(new TraceTask(), 5 * 60 * 1000, 5 * 60 * 1000);
            if (starttrace == false) {
                startTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * 暂停播放
     */
    public void pause() {
        // Cleared even when nothing is playing, so a pause before prepare finishes still reports
        // not running.
        this.runstatus = false;
        if (isPlaying()) {
            mPlayer.pause();
            isPaused = true;
            if (playtrace != null) {
                // A cancelled Timer drops every scheduled TraceTask and throws if scheduled again,
                // so the reference is nulled; the next start of playback makes a new one.
                playtrace.cancel();
                playtrace = null;
            }

            // The position of the paused course is saved in SQLite under its ccid, apart from the
            // copy stoptrace saves through LocalDB.
            SQLiteDB db = new SQLiteDB(AhgbjyApplication.getContext());
            db.updatePos(song.getCcid(), String.valueOf(mPlayer.getCurrentPosition()));
            db.close();
            // The end report is sent only when the server gave a trace id.
            if (traceid != null) {
                stoptrace();
            }
            RxBus.getInstance().post(new PausePlayingEvent());
            showNotification();
        }
    }

    /**
     * 设置课程列表并播放指定课程
     */
    public void play(List<Song> songList, String ccid, long pos) {
        if (mPlayer == null) {
            Log.d("mplayer", "mp is null");
        }
        // Pausing first saves the old course's position and ends its trace before the list and
        // ccid change.
        if (mPlayer.isPlaying()) {
            pause();
        }
        if (ccid == null) {
            return;
        }
        if (songList == null) {
            return;
        }
        // Cleared so playTask loads the new course instead of resuming the old one.
        isPaused = false;
        setCcid(ccid);
        setSongList(songList);
        song = currentSong();
        this.pos = pos;
        play();
    }

    /**
     * 查找与当前ccid匹配的课程，找不到时返回列表中的第一个
     */
    private Song currentSong() {
        // songList must be set and non-empty: a null list throws here and an empty list makes
        // get(0) throw.
        for (Song item : songList) {
            if (item.getCcid().equals(ccid)) {
                return item;
            }
        }
        return songList.get(0);
    }

    /**
     * Plays the previous course of the list; the first course has none.
     */
    public void playLast() {
        playAt(-1);
    }

    /**
     * Plays the next course of the list; the last course has none.
     */
    public void playNext() {
        playAt(1);
    }

    /**
     * Plays the course step places from the current one, from its saved position, as onCompletion
     * does; playccid ends the trace of the course that is left.
     */
    private void playAt(int step) {
        // With courses A, B, C and B current (index 1), step 1 gives index 2 and plays C; from A,
        // step -1 gives -1 and nothing happens.
        int cutpos = songList.indexOf(currentSong()) + step;
        if (cutpos >= 0 && cutpos < songList.size()) {
            String next = songList.get(cutpos).getCcid();
            playccid(next, LocalDB.getPlayProgress(next));
            RxBus.getInstance().post(new PlayingMusicUpdateEvent(next));
        }
    }

    /**
     * 暂停播放并清除通知
     */
    public void stopService() {
        // pause saves the position and ends the trace before the notification is removed.
        pause();
        NotificationUtils mNotificationUtils = new NotificationUtils(this);
        mNotificationUtils.clearNotification();
        Log.d(TAG, "stop play service");
        this.runstatus = false;

    }

    /**
     * 获取当前歌曲播放进度
     *
     * @return 当前歌曲播放进度
     */
    public int getposition() {
        // Milliseconds from the start of the current course.
        return mPlayer.getCurrentPosition();
    }

    /**
     * 正在播放？
     */
    public boolean isPlaying() {
        // isPlaying throws IllegalStateException in some player states; that case is reported as
        // not playing.
        boolean ret = false;
        try {
            ret = mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 暂停？
     */
    public boolean isPaused() {
        return isPaused;
    }

    /**
     * 歌曲已播放百分比进度
     *
     * @return 已播放百分比
     */
    public float getProgressPercent() {
        // A fraction, not a percentage: 30000 ms played of 120000 ms gives 0.25.
        return (float) mPlayer.getCurrentPosition() / mPlayer.getDuration();
    }

    /**
     * 当前歌曲时长
     *
     * @return 当前歌曲时长
     */
    public int getDuration() {
        return mPlayer.getDuration();
    }

    /**
     * 根据百分比进度快进或后退
     *
     * @param percent 百分比进度
     */
    public void seekTo(int percent) {
        if (song == null) {
            return;
        }

        if (mPlayer != null) {
            // With a duration of 200000 ms and percent 50, msec is 200000 * 50 * 0.01 = 100000.
            int msec = (int) (mPlayer.getDuration() * percent * 0.01);
            if (msec <= mPlayer.getDuration()) {
                mPlayer.seekTo(msec);
            }
        }
    }

    private class TraceTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's thread; when no trace id has arrived yet, the tick sends
            // nothing.
            Log.d(TAG, "TraceTask with " + traceid);
            if (traceid != null) {
                Map<String, String> body = new HashMap<>();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("appcustomeruuid", AppClient.APPUUID);
                jsonObject.put("courseid", song.getCourseid());
                jsonObject.put("type", "trace");
                jsonObject.put("catalogname", song.getVideopath());
                jsonObject.put("isStudy", song.getZtb());
                if (traceid != null) {
                    jsonObject.put("trace_id", traceid);
                }
                jsonObject.put("ccid", song.getCcid());
                jsonObject.put("schedule", mPlayer.getCurrentPosition());
                jsonObject.put("device", 1);
                Log.d(TAG, "课程计时" + traceid);
                String s = JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 600000L, null);
                body.put("requestvalue", s);
                mCompositeSubscription.add(
                        AppClient.getApiService().tracetime(body)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new SubscriberCallBack<JSONObject>() {
                                    @Override
                                    protected void onSuccess(JSONObject jsonObject) {
                                        Log.d(TAG, "Trace Time" + jsonObject.toJSONString());
                                    }

                                    @Override
                                    protected void onFailure(ResultResponse model) {
                                        // A failure whose code is 3 pauses playback and clears the
                                        // notification through stopService.
                                        if (model.code == 3) {
                                            PlayService.this.stopService();
                                        }
                                        Log.d(TAG, "Trace Time Error" + model);
                                        super.onFailure(model);
                                    }
                                }));
            }
        }
    }

    /**
     * 播放完毕后，继续播放列表中的下一课程，没有下一课程时停止
     *
     * @param mp mediaplayer
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion");


        //播放下一课程

        if (traceid != null) {
            // The course that just ended gets its end report before the next one is chosen.
            stoptrace();
        }


        // After an error no next course is started; the flag is cleared for the next playback.
        if (haserror) {
            Log.d(TAG, "media  file error");
            ToastUtils.showToast("课程资源读取错误，请稍后重试");
            haserror = false;
        } else {
            Log.d(TAG, "songList siez" + songList.size());
            if (songList != null && songList.size() > 0) {
                // The index stays 0 when no entry matches, so the second course would follow.
                int cutpos = 0;
                Song item = currentSong();
                for (int i = 0; i < songList.size(); i++) {
                    if (songList.get(i).getCcid().equals(item.getCcid())) {
                        cutpos = i;
                        break;
                    }

                }
                // With three courses and the last (index 2) finished, 3 is not below 3, so the
                // service stops instead.
                if ((cutpos + 1) < songList.size()) {
                    this.song = songList.get(cutpos + 1);
                    RxBus.getInstance().post(new PlayingMusicUpdateEvent(song.getCcid()));

                    // The next course resumes from its saved progress; both branches below pass
                    // that value to playccid.
                    long pos = LocalDB.getPlayProgress(this.song.getCcid());
                    if (pos == 0) {
                        Log.d(TAG, "start play" + songList.get(cutpos + 1).getCcid());
                        playccid(songList.get(cutpos + 1).getCcid(), 0);
                    } else {
                        Log.d(TAG, "start play" + songList.get(cutpos + 1).getCcid());
                        playccid(songList.get(cutpos + 1).getCcid(), pos);
                    }

                } else {
                    Log.d(TAG, "not found next cheap cutpos:" + (cutpos + 1));
                    // No next course is left, so playback pauses and the notification is removed.
                    stopService();
                }

            }

        }

    }

    /**
     * 显示一个播放器通知Notification
     */
    private void showNotification() {
        // Tapping the notification body opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(), 0,
                new Intent(getApplicationContext(), MainActivity.class), 0);
        NotificationUtils mNotification = new NotificationUtils(this);
        mNotification.setContent(getSmallNotificationView());
        mNotification.setOngoing(false);
        mNotification.setTicker("安徽干部教育在线");
        mNotification.setContentIntent(contentIntent);
        // The fixed id makes each call replace the previous notification rather than add one.
        mNotification.sendNotification(NOTIFICATION_ID, "", "", R.mipmap.ic_launcher);

    }

    RemoteViews getBigNotificationView() {
        // The view is built once with its button intents; text and toggle icon are refreshed on
        // every call.
        if (mNotificationViewBig == null) {
            mNotificationViewBig = new RemoteViews(getPackageName(),
                    R.layout.notification_view);
            initNotificationView(mNotificationViewBig);
        }
        updateNotificationView(mNotificationViewBig);
        return mNotificationViewBig;
    }


    RemoteViews getSmallNotificationView() {
        if (mNotificationViewSmall == null) {
            mNotificationViewSmall = new RemoteViews(getPackageName(),
                    R.layout.notification_view_small);
            initNotificationView(mNotificationViewSmall);
        }
        updateNotificationView(mNotificationViewSmall);
        return mNotificationViewSmall;
    }

    void initNotificationView(RemoteViews views) {
        views.setOnClickPendingIntent(R.id.close, getPendingIntent(ACTION_SIOP_SERVICE));
        views.setOnClickPendingIntent(R.id.last, getPendingIntent(ACTION_PLAY_LAST));
        views.setOnClickPendingIntent(R.id.toggle, getPendingIntent(ACTION_PLAY_TOGGLE));
        views.setOnClickPendingIntent(R.id.next, getPendingIntent(ACTION_PLAY_NEXT));
        views.setOnClickPendingIntent(R.id.favorite, getPendingIntent(ACTION_FAVORITE));
        views.setOnClickPendingIntent(R.id.lyric, getPendingIntent(ACTION_LYRIC));
    }

    void updateNotificationView(RemoteViews views) {
        // song must be set, since its title, artist and album fill the view.
        views.setImageViewResource(R.id.thumb, R.mipmap.pic_loading_150);
        views.setTextViewText(R.id.song_name, this.song.getTitle());
        views.setTextViewText(R.id.info, getString(R.string.song_info, this.song.getArtist(), this.song.getAlbum()));
        views.setImageViewResource(R.id.toggle, isPlaying() ? R.mipmap.notification_pause_64 : R.mipmap.notification_play_64);
    }

    private PendingIntent getPendingIntent(String action) {
        // The intents differ only by action, yet that is enough for Android to keep a separate
        // PendingIntent per button despite the shared request code 0.
        return PendingIntent.getService(this, 0, new Intent(action), 0);
    }

    private void noFileWhilePlay(Song song) {

    }


    public void setRunstatus(boolean runstatus) {
        this.runstatus = runstatus;
    }

    public boolean isRunstatus() {
        return runstatus;
    }

    /**
     * Returned from onBind so a bound client reaches this service instance in the same process.
     */
    public class PlayerBinder extends Binder {
        public PlayService getPlayService() {
            return PlayService.this;
        }
    }
}
