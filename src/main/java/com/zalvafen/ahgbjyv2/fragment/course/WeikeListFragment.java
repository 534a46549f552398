/*
 * Shows one course's chapter list and plays its media, either as video in an embedded JiaoZi
 * player or as audio through a bound PlayService. onCreateView reads the course id, binds the
 * service, subscribes to RxBus events, and starts loadData, which fills mPlayList; that list feeds
 * the RecyclerView adapter and is joined with the voice response in getSongs to build the songs
 * list. A toggle button switches between video mode and listen mode, with audioflag and the button
 * tag recording the mode, and hands the current playback position from one player to the other.
 * Playback changes post StartTraceEvent and StopTraceEvent on RxBus for study timing.
 * updateProgress re-fetches the course detail a few seconds later to refresh each chapter's
 * completion. mPlayService is static, so a service bound by one instance is still seen by later
 * instances of the fragment.
 */
package com.zalvafen.ahgbjyv2.fragment.course;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jzvd.JZUtils;
import cn.jzvd.JZVideoPlayer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.squareup.picasso.Picasso;
import com.zalvafen.ahgbjyv2.AhgbjyApplication;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.db.LocalDB;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.fragment.listen.OutPlayerController;
import com.zalvafen.ahgbjyv2.fragment.listen.PlayService;
import com.zalvafen.ahgbjyv2.fragment.listen.Song;
import com.zalvafen.ahgbjyv2.fragment.listen.event.PausePlayingEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.PlayingMusicUpdateEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.PlaylistCreatedEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.PlaylistDeletedEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.RxBus;
import com.zalvafen.ahgbjyv2.fragment.listen.event.StartPlayingEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.StartTraceEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.StopTraceEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.TraceErrorEvent;
import com.zalvafen.ahgbjyv2.model.CourseChapter;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.model.CourseSchedule;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;
import com.zalvafen.ahgbjyv2.utils.DeviceUtils;
import com.zalvafen.ahgbjyv2.utils.GzipUtils;
import com.zalvafen.ahgbjyv2.utils.PlayEventListener;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;
import com.zalvafen.ahgbjyv2.widget.DownLoadDialog;
import com.zalvafen.ahgbjyv2.widget.JZMediaIjkplayer;
import com.zalvafen.ahgbjyv2.widget.MyJZVideoPlayerStandard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * State is shared across many anonymous listeners and delayed runnables, so fields such as
 * currentccid, currentpath and audioflag are read at the moment a callback fires, not when it was
 * created.
 */
public class WeikeListFragment extends BaseFragment {
    QMUITopBar mTopBar;
    /**
     * Course id from the "cid" argument; it goes into every request payload, every trace event,
     * the share text and the service's course id.
     */
    String courseid = null;
    /**
     * Read with getInt, so a missing "ztb" argument becomes 0; it is copied into every Song built
     * in getSongs.
     */
    Integer ztb = null;
    /**
     * Tip dialog shown while course data or audio is loading; it is dismissed by loadData's
     * success, by a StartPlayingEvent, or hidden by a three-second timer after a mode switch.
     */
    QMUITipDialog loading = null;
    RecyclerView recyclerView;
    WeikeAdapter adapter = null;
    ImageButton cacheall;
    MyJZVideoPlayerStandard mVideoView;
    RelativeLayout cover;
    ImageView imageView;
    ImageView bgp;
    ExpandableTextView descr;
    TextView coursename;
    OutPlayerController audioplayer;
    ImageButton listenbtn;
    /**
     * True while the page is in listen mode. Row clicks, the cover play button, the back button
     * and TraceErrorEvent all branch on it.
     */
    boolean audioflag = false;
    /**
     * Main-thread handler created with the fragment; it drives progressCallback, which onDestroy
     * removes.
     */
    private Handler mHandler = new Handler();
    /**
     * Song list taken from the latest PlaylistCreatedEvent, kept so onServiceConnected can still
     * play it if the event arrived before the service was bound.
     */
    List<Song> song;
    /**
     * Audio tracks for this course, filled once by getSongs; row clicks and the listen switch post
     * this list in a PlaylistCreatedEvent.
     */
    List<Song> songs = new ArrayList<Song>();
    /**
     * Course name from loadData, passed as the title to every video setUp call.
     */
    String cname;
    /**
     * Runs on mHandler once per second while the bound service is playing, and re-posts itself
     * only in that case, so the loop ends by itself when playback pauses or the service
     * disconnects. The bar value scales the service's fractional progress to the controller's
     * range: with getProgressMax 1000 and a percent of 0.25 the bar is set to 250, and with a
     * 600000 ms duration the elapsed label is formatted from 150000 ms.
     */
    private Runnable progressCallback = new Runnable() {
        @Override
        public void run() {
            if (mPlayService != null && mPlayService.isPlaying()) {
                // The cast truncates, so 0.2497 of 1000 gives 249, not 250.
                int progress = (int) (audioplayer.getProgressMax() * mPlayService.getProgressPercent());
                String time = JZUtils.stringForTime((long) (mPlayService.getDuration() * mPlayService.getProgressPercent()));
                audioplayer.setPlayProgress(progress, time);
                audioplayer.setTotalTime(JZUtils.stringForTime(mPlayService.getDuration()));
                mHandler.postDelayed(progressCallback, PROGRESS_UPDATE_INTERVAL);
            }
        }
    };
    /**
     * Delay in milliseconds between progress refreshes.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;
    /**
     * Copies the song's title, artist and play state into the controller; it needs a bound
     * mPlayService.
     */
    private void setControllerInfo(Song song) {
        audioplayer.setSongName(song.getTitle());
        audioplayer.setSinger(song.getArtist());
        audioplayer.setPlaying(mPlayService.isPlaying());
    }
    private boolean isBinded;
    /**
     * Set by the PlaylistCreatedEvent handler when no service is bound yet; onServiceConnected
     * clears it before starting playback, so one pending request plays once.
     */
    private boolean playOnceBind;
    private Intent serviceIntent;
    /**
     * Bound from initPlayerController, the listen switch and the PlaylistCreatedEvent handler; all
     * three use BIND_AUTO_CREATE, so the first bind also creates the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to PlayService.PlayerBinder; any other binder type throws
            // ClassCastException here.
            mPlayService = ((PlayService.PlayerBinder) service).getPlayService();
            // Calls setIswk(1) on every connect, before any play request is handed over.
            mPlayService.setIswk(1);
            isBinded = true;
            // Playback starts here only for a request that arrived before binding. It uses the
            // stored song list, currentccid and position as they are at connect time, not as they
            // were when the event fired.
            if (playOnceBind) {
                playOnceBind = false;
                mPlayService.play(song, currentccid, position);
                mPlayService.setCourseid(courseid);
                setControllerInfo(mPlayService.getSong());
            }else if(song!=null){
                // With no pending request, the known list is only handed to the service with
                // setSong at index 0, and the controller shows lastProgress with a zero time
                // label.
                mPlayService.setSong(song, 0);
                audioplayer.setPlayProgress(lastProgress, "00:00");
                setControllerInfo(mPlayService.getSong());
            }
        }
        // Clearing the static reference makes every handler that null-checks mPlayService skip the
        // service until it is bound again.
        public void onServiceDisconnected(ComponentName className) {
            mPlayService = null;
        }
    };
    /**
     * Start position carried by the last PlaylistCreatedEvent; passed to play either at once or
     * from onServiceConnected.
     */
    long position;
    /**
     * Static, so the binding made by one instance of this fragment stays visible to later
     * instances. onCreateView and initPlayerController read its run status to restore listen mode
     * and the controller.
     */
    private static PlayService mPlayService;
    /**
     * Seek target in controller bar units, used by MyPlayerListener.play when the service is
     * neither playing nor paused; it is reset to 0 after use.
     */
    private int lastProgress;
    /**
     * Holds the RxBus subscriptions from registerEvents and the song request from getSongs;
     * onDestroy unsubscribes it.
     */
    private CompositeSubscription mpaycs = new CompositeSubscription();
    /**
     * Holds the course-detail requests from loadData and updateProgress; onDestroy unsubscribes
     * it.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Adds to mpaycs, so event subscriptions end together with the song request.
     */
    protected void addSubscribe(Subscription subscription) {
        mpaycs.add(subscription);
    }
    /**
     * Converts the dp arguments to pixels and applies them as margins. Returns null for a null
     * view. Note that the parameter order is left, right, top, bottom, while setMargins takes
     * left, top, right, bottom: setViewMargin(v, 8, 0, 16, 0) gives an 8 dp left margin and a 16
     * dp top margin.
     */
    public ViewGroup.LayoutParams setViewMargin(View view, int left, int right, int top, int bottom) {
        if (view == null) {
            return null;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams;
        // Existing margin params are changed in place; any other kind is wrapped in new
        // MarginLayoutParams built from it, which keeps its width and height.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
        } else {
            marginLayoutParams = new ViewGroup.MarginLayoutParams(layoutParams);
        }
        marginLayoutParams.setMargins(QMUIDisplayHelper.dp2px(getContext(), left),
                QMUIDisplayHelper.dp2px(getContext(), top),
                QMUIDisplayHelper.dp2px(getContext(), right),
                QMUIDisplayHelper.dp2px(getContext(), bottom));
        view.setLayoutParams(marginLayoutParams);
        return marginLayoutParams;
    }
    /**
     * Builds the page. The arguments must contain "cid", because a null bundle or id fails later.
     * The order is: bind the service and subscribe to events, wire the buttons, attach the
     * adapter, then show the loading dialog and start loadData.
     */
    @Override
    protected View onCreateView() {
        Bundle bundle = getArguments();
        courseid = bundle.getString("cid");
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.fragment_weike, null);
        mTopBar = inflate.findViewById(R.id.topbar);
        audioplayer = inflate.findViewById(R.id.player_controller);
        initPlayerController();
        registerEvents();

        descr=inflate.findViewById(R.id.descr);
        coursename=inflate.findViewById(R.id.coursename);
        ztb = bundle.getInt("ztb");
        msxx = inflate.findViewById(R.id.msxx);
        if(ztb == 1) {
        }
        listenbtn=inflate.findViewById(R.id.listenbtn);

        // Restores the mode from the static service. When no service exists yet the tag stays
        // unset, so the first click of the listen button takes the switch-to-listen branch.
        if(mPlayService!=null){
            if(mPlayService.isRunstatus()){
                    listenbtn.setImageResource(R.mipmap.video);
                    audioflag = true;
                    listenbtn.setTag("V");
            }else{
                listenbtn.setImageResource(R.mipmap.listen);
                listenbtn.setTag("A");
                audioflag = false;
            }
        }
        // The share button copies a course token to the clipboard after the user confirms.
        sharebtn=inflate.findViewById(R.id.sharebtn);
        sharebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new QMUIDialog.MessageDialogBuilder(getContext())
                        .setTitle("课程分享")
                        .setMessage("是否分享课程\r\n"+coursename.getText()+"?")
                        .addAction("去分享", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                                // The text is the course name in brackets followed by the course
                                // id, Base64-encoded and then passed through GzipUtils.compress.
                                // Base64.DEFAULT ends the encoding with a line break, so the
                                // compressed input always ends in a newline.
                                ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                final StringBuilder sb = new StringBuilder();
                                sb.append("复制口令打开安徽干部教育在线app可查看[")
                                        .append(coursename.getText())
                                        .append("]")
                                        .append(GzipUtils.compress((Base64.encodeToString(courseid.getBytes(),Base64.DEFAULT))));
                                ClipData clip = ClipData.newPlainText("Label", sb.toString());
                                cmb.setPrimaryClip(clip);
                                new QMUIDialog.MessageDialogBuilder(getContext())
                                        .setTitle("课程分享")
                                        .setMessage("分享口令已生成,可以去分享了。")
                                        .addAction("关闭", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                // The share text is stored in AppClient.SHAREINFO
                                                // only when the user closes the second dialog;
                                                // cancelling the first dialog leaves it unchanged.
                                                AppClient.SHAREINFO = sb.toString();
                                                dialog.dismiss();
                                            }
                                        }).show().setCancelable(false);
                            }
                        })
                        .addAction("取消",  new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                            }
                        })
                        .show().setCancelable(false);
            }
        });
        listenbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag "V" means the page is in listen mode and the button offers video, so this
                // branch switches back to video. Any other tag, including none, switches to listen
                // mode.
                if(listenbtn.getTag()!=null && listenbtn.getTag().equals("V")){
                    //切换到视频模式
                    listenbtn.setImageResource(R.mipmap.listen);
                    listenbtn.setTag("A");
                    audioflag = false;
                    audioplayer.setVisibility(View.GONE);
                    ToastUtils.showToast("进入视频模式");
                    // The audio position is read before the pause event is posted, so the video
                    // can resume from the same point.
                    long progress = 0L;
                    if(mPlayService!=null){
                        //得到音频当前的播放进度
                        progress = mPlayService.getposition();
                    }
                    // The handover to video happens only while audio is playing; otherwise the
                    // mode just changes and the audio flags are hidden.
                    if(audioplayer.isPlaying()){
                        // The PausePlayingEvent subscriber pauses the service and stops the
                        // progress loop.
                        RxBus.getInstance().post(new PausePlayingEvent());
                        //判断当前播放的是否是本课程的播放音频,如果不是直接提示
                        if(!mPlayService.getCourseid().equals(courseid)){
                            // Audio from another course is paused, but the page stays on the cover
                            // without starting a video, and the audio flags are left showing.
                            ToastUtils.showToastLong("请返回听课课程，结束听课学习。");
                            return;
                        }
                        // The video view is made visible before setUp and the trace stop, which
                        // still use currentccid and currentpath from before this switch.
                        resetCover();
                        RxBus.getInstance().post(new StopTraceEvent(courseid,currentccid,currentpath,0,mVideoView.getCurrentPositionWhenPlaying(),"in Audio"));
                        LinkedHashMap<String, String> sources = new LinkedHashMap<>();
                        // The video URL is looked up from the chapter the audio was playing; null
                        // means no loaded entry has that id.
                        currentpath = getpathByCCID(currentccid);
                        if(currentpath==null){
                            ToastUtils.showToast("未找到课程资源");
                            return;
                        }
                        // Relative media paths are prefixed with the resource base URL, and
                        // absolute http or https URLs are used as they are. For example, a path
                        // such as "a/b.mp4" becomes the base followed by "a/b.mp4".
                        if(!currentpath.startsWith("http://")&&!currentpath.startsWith("HTTP://")&&!currentpath.startsWith("https://")&&!currentpath.startsWith("HTTPS://")){
                            sources.put("高清", "http://www.learning-portal.example/resources/"+currentpath);
                        }else{
                            sources.put("高清", currentpath);
                        }
                        // The player takes an ordered map of one quality label to one URL, a
                        // boolean, and an empty map.
                        Object[] dataSourceObjects = {sources,false,new HashMap()};
                        mVideoView.setUp(dataSourceObjects, 0, 0, cname);
                        // Only a positive position is used as the resume point; zero starts from
                        // the beginning.
                        if(progress>0) {
                            mVideoView.seekToInAdvance = progress;
                        }
                        mVideoView.startVideo();
                        // The five-second delay gives the server time to record progress before
                        // the chapter list is re-fetched.
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateProgress();
                            }
                        }, 5000);
                        // Hides the loading dialog after three seconds whether or not playback has
                        // started.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loading.hide();
                            }
                        }, 3000);
                    }
                    // Hides the audio marker on every row, because video mode does not use it.
                    adapter.showaudio(0);
                }else{
                    // Entering listen mode: the button now offers video, and the controller
                    // becomes visible.
                    listenbtn.setImageResource(R.mipmap.video);
                    audioflag = true;
                    listenbtn.setTag("V");
                    //显示控制器
                    audioplayer.setVisibility(View.VISIBLE);
                    ToastUtils.showToast("进入听课模式");
                    // Shows the audio marker on rows whose chapter id has a song.
                    adapter.showaudio(1);
                    // If a video is playing, its position is saved locally and handed to the audio
                    // player; otherwise autoplay picks the first unfinished audio chapter.
                    if(mVideoView.isCurrentPlay()){
                        if(currentccid!=null) {
                            //记录播放进度
                            LocalDB.saveOrUpdatePlayProgress(currentccid, mVideoView.getCurrentPositionWhenPlaying());
                        }
                        // Read after saving, so the same position goes to both LocalDB and the
                        // audio event.
                        long progress = mVideoView.getCurrentPositionWhenPlaying();
                        // bindService is asynchronous, so mPlayService is still null right after
                        // this call.
                        if(mPlayService == null) {
                            getContext().bindService(new Intent(getContext(), PlayService.class), mConnection, Context.BIND_AUTO_CREATE);
                        }
                        //判断当前播放列表是否本课程
                        // With no service bound yet, the playlist event below plays once bound.
                        if(mPlayService != null && courseid.equals(mPlayService.getCourseid())){
                            // When the service already holds this course, the PlaylistDeletedEvent
                            // subscriber pauses it and jumps to currentccid at the video position.
                            RxBus.getInstance().post(new PlaylistDeletedEvent(currentccid, progress));
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgress();
                                }
                            }, 5000);
                        }else{
                            // A service bound to another course is first given this course id,
                            // then replaced by this course's song list.
                            if(mPlayService != null)
                                mPlayService.setCourseid(courseid);
                            reindexSong(songs);
                            // The subscriber either plays at once or, when unbound, sets
                            // playOnceBind so onServiceConnected starts this request.
                            RxBus.getInstance().post(new PlaylistCreatedEvent(songs,currentccid,progress));
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgress();
                                }
                            }, 5000);

                            // The dialog is dismissed early by the StartPlayingEvent subscriber,
                            // or hidden after three seconds.
                            loading.show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loading.hide();
                                }
                            }, 3000);
                        }
                    }else{
                        //直接自动播放
                        adapter.autoplay();
                    }
                    // Runs on every switch to listen mode: stops the video and its trace, then
                    // shows the cover again.
                    backstop();
                }
            }
        });
        // mVideoView is assigned only here, after the listen handler is created; the handlers read
        // it when clicked, by which time it is set.
        mVideoView = inflate.findViewById(R.id.videoView);
        // The media interface is set statically on the player class, so ijkplayer becomes the
        // engine for every player of that class.
        MyJZVideoPlayerStandard.setMediaInterface(new JZMediaIjkplayer());
        //设置播放器事件
        mVideoView.setListener(new PlayEventListener(){
            @Override
            public void onStart() {
                //播放视频的之前必须保证音频处于停止状态
                if(mPlayService!=null && mPlayService.isPlaying()){
                    mPlayService.pause();
                }
                // A start trace is posted both here and in statePlaying, so one play can post two
                // start events.
                RxBus.getInstance().post(new StartTraceEvent(courseid,currentccid,currentpath,0,mVideoView.getCurrentPositionWhenPlaying()));
            }
            @Override
            public void statePlaying(){
                RxBus.getInstance().post(new StartTraceEvent(courseid,currentccid,currentpath,0,mVideoView.getCurrentPositionWhenPlaying()));
            }
            @Override
            public void onPause() {
                //视频暂停,停止计时
                RxBus.getInstance().post(new StopTraceEvent(courseid,currentccid,currentpath,0,mVideoView.getCurrentPositionWhenPlaying(),"onPause"));
            }
            @Override
            public void onComplete() {
                //视频播放完成,停止计时
                RxBus.getInstance().post(new StopTraceEvent(courseid,currentccid,currentpath,0,mVideoView.getCurrentPositionWhenPlaying(),"onComplete"));
                // full is a static field of the player class; 0 means the player is not
                // full-screen.
                if(MyJZVideoPlayerStandard.full==0){
                    //小屏
                    playnextVideo(false);
                }else{
                    //全屏
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The one-second delay lets the full-screen exit finish before the
                            // next chapter starts and, in playing, asks for full-screen again.
                            playnextVideo(true);
                        }
                    }, 1000);//全屏的延时,保证全屏的退出
                }
                //视频结束之后,延时更新下服务器的课程进度
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Refreshes completion from the server five seconds after the chapter
                        // ends.
                        updateProgress();
                    }
                }, 5000);
            }
        });
        // Opens the download dialog for the whole course.
        cacheall = inflate.findViewById(R.id.cachebtnall);
        cacheall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses the video so it does not keep playing behind the dialog.
                MyJZVideoPlayerStandard.goOnPlayOnPause();

                DownLoadDialog dialog = new DownLoadDialog(getActivity(),courseid);
                Window dialogWindow = dialog.getWindow();
                dialogWindow.setGravity(Gravity.CENTER);
                final WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
                Point size = DeviceUtils.getScreenSize(getContext());
                // The dialog fills the screen minus 200 dp of width and 100 dp of height. On a
                // 1080 by 1920 screen at density 3 that is 1080 − 600 = 480 px wide and 1920 − 300
                // = 1620 px tall.
                layoutParams.width = size.x - QMUIDisplayHelper.dp2px(getContext(),200);
                layoutParams.height = size.y - QMUIDisplayHelper.dp2px(getContext(),100);
                dialogWindow.setAttributes(layoutParams);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                        }
                        // Returning false leaves the key event unconsumed even after dismissing on
                        // back.
                        return false;
                    }
                });
                dialog.show();
            }
        });
        cover = inflate.findViewById(R.id.cover);
        imageView = inflate.findViewById(R.id.playerbtn);
        bgp= inflate.findViewById(R.id.bgp);
        recyclerView = inflate.findViewById(R.id.recyclerView);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(inflate.getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new WeikeAdapter();
        recyclerView.setAdapter(adapter);

        initTopBar();
        //显示加载中
        loading = new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载...")
                .create();
        // Shown before loadData starts; its success callback dismisses it.
        loading.show();
        loadData();

        // Cover play button: in video mode it starts either the saved resume chapter or the first
        // entry. In listen mode the click does nothing.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!audioflag) {
                    // An empty list means loadData failed or has not returned yet, so the page is
                    // closed.
                    if(mPlayList!=null && mPlayList.size()>0){
                        adapter.cleanstyle();
                        resetCover();
                        // loadData stores a chapter without media as an empty map, so the first
                        // entry's url and id can be null; a null url closes the page.
                        currentpath = mPlayList.get(0).get("url");
                        currentccid = mPlayList.get(0).get("id");
                        if(currentpath == null){
                            ToastUtils.showToast("课程信息错误，请联系管理员");
                            popBackStack();
                            return;
                        }
                        mVideoView.setVisibility(View.VISIBLE);
                        cover.setVisibility(View.GONE);
                        bgp.setVisibility(View.GONE);
                        // cs holds the CourseSchedule from loadData; its catalog name is matched
                        // against entry URLs to resume where the learner stopped.
                        if(cs != null){
                            //自动播放断点ccid的资源
                            currentpath = cs.getCatalogname();
                            // Exact URL match; a name that matches no entry leaves currentccid
                            // null.
                            currentccid = getccidByUrl(currentpath);
                            // A schedule without a catalog name falls back to the first entry.
                            if(currentpath == null){
                                adapter.playing(mPlayList.get(0).get("url"), false);
                            }else{
                                // findIndex scrolls the list first, and the 500 ms delay gives the
                                // row time to be created and bound, because playing only finds
                                // rows whose holders exist and carry an id.
                                adapter.findIndex(currentpath);
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.playing(currentpath, false);
                                        //设置断点位置
                                        if(cs.getSchedule() != null){
                                            // The resume position is set right after playing has
                                            // started the video.
                                            mVideoView.seekToInAdvance = cs.getSchedule();
                                        }
                                    }
                                }, 500);
                            }
                        }
                        else{
                            // Without a schedule, playback starts from the first entry's URL.
                            adapter.playing(currentpath, false);
                        }
                    }else{
                        ToastUtils.showToast("加载课程信息错误,请退出重试 ");
                        popBackStack();
                    }
                }
            }
        });

        return inflate;
    }

    /**
     * 得到下一课程用于视频播放
     * */
    private String nextccid(){
        // Advances currentccid to the next entry and returns it, or returns null at the end.
        // getindex returns -1 when no bound row has currentccid, so the first entry is picked.
        adapter.cleanstyle();
        int index = adapter.getindex(currentccid);
        int nextindex = index+1;
        if(nextindex < mPlayList.size()){
            currentccid = mPlayList.get(nextindex).get("id");
            return currentccid;
        }
        return null;
    }
    /**
     * 播放下一课程
     * */
    private void playnextVideo(boolean full){
        // Starts the entry after the current one, or closes the page when none is left. With five
        // entries and the current at index 4, nextindex 5 is not below 5, so the toast shows and
        // the fragment pops.
        adapter.cleanstyle();
        int index = adapter.getindex(currentccid);
        int nextindex = index+1;
        if(nextindex < mPlayList.size()){
            // currentpath is set before playing runs, because playing selects the row whose URL
            // contains this path. currentccid is set again after the call.
            currentpath = mPlayList.get(nextindex).get("url");
            adapter.playing(mPlayList.get(nextindex).get("url"), full);
            currentccid = mPlayList.get(nextindex).get("id");
        }else{
            ToastUtils.showToast("课程播放完成，自动退出");
            popBackStack();
        }
    }

    /**
     * 覆盖课程列表中的事件
     * */
    void registerEvents() {
        // Every subscription goes into mpaycs and ends in onDestroy. Only the StartPlayingEvent
        // subscription adds observeOn for the main thread. Each one has an error action that only
        // prints the stack trace.
        addSubscribe(RxBus.getInstance().toObservable(TraceErrorEvent.class)
                .subscribe(new Action1<TraceErrorEvent>() {
                    @Override
                    public void call(TraceErrorEvent event) {

                        //停止视频播放
                        if(mVideoView.getVisibility() == View.VISIBLE) {
                            // A visible video view is released; a hidden one is left alone.
                            mVideoView.releaseAllVideos();
                        }
                        //停止音频播放
                        if(audioflag) {
                            if(mPlayService != null) {
                                mPlayService.pause();
                            }
                        }
                        // Uses getActivity, so the dialog needs the fragment to be attached when
                        // the event arrives.
                        new QMUIDialog.MessageDialogBuilder(getActivity())
                                .setTitle("系统提示")
                                .setMessage("无法进行学习计时，可能原因：" +
                                        "\r\n 1.上次播放的课程未正常结束，请等待5分钟。" +
                                        "\n 2.电脑端正在看课，请先关闭电脑端看课页面。" +
                                        "\n 3、更新进度可能有延迟，请稍后继续播放。")
                                .addAction("确认", new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                })
        );


        //课程添加事件
        addSubscribe(RxBus.getInstance().toObservable(PlaylistCreatedEvent.class).subscribe(
                new Action1<PlaylistCreatedEvent>() {
                    @Override
                    public void call(PlaylistCreatedEvent event) {
                        // Any new playlist makes the audio controller visible before playback is
                        // requested.
                        if(audioplayer.getVisibility() != View.VISIBLE){
                            audioplayer.setVisibility(View.VISIBLE);
                        }
                        // Stored in fields so onServiceConnected can use them if binding is still
                        // pending.
                        song = event.getSong();
                        position = event.getIndex();
                        if (mPlayService == null) {
                            playOnceBind = true;
                            // When the fragment is detached, getContext is null, so the bind goes
                            // through the application context.
                            if(getContext() == null){
                                AhgbjyApplication.getContext().bindService(new Intent(AhgbjyApplication.getContext(), PlayService.class), mConnection, Context.BIND_AUTO_CREATE);
                            }else{
                                getContext().bindService(new Intent(getContext(), PlayService.class), mConnection, Context.BIND_AUTO_CREATE);
                            }
                        } else {
                            // The event's ccid is used only when no chapter is current yet.
                            if (currentccid == null)
                                currentccid = event.getCcid();
                            mPlayService.play(song,currentccid ,position);
                            mPlayService.setCourseid(courseid);
                            audioplayer.setPlaying(true);
                            audioplayer.setTotalTime(JZUtils.stringForTime(mPlayService.getDuration()));
                        }
                        // Sets the run status that onCreateView and initPlayerController read to
                        // restore listen mode.
                        if (mPlayService != null)
                            mPlayService.setRunstatus(true);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }));

        // Despite the name, this event pauses the bound service and jumps to the given chapter and
        // position; it needs mPlayService to be bound.
        addSubscribe(RxBus.getInstance().toObservable(PlaylistDeletedEvent.class).subscribe(
                new Action1<PlaylistDeletedEvent>() {
                    @Override
                    public void call(PlaylistDeletedEvent event) {
                        mPlayService.pause();
                        mPlayService.playccid(event.getCcid(), event.getPos());
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }));

        addSubscribe(RxBus.getInstance().toObservable(PlayingMusicUpdateEvent.class).subscribe(
                new Action1<PlayingMusicUpdateEvent>() {
                    @Override
                    public void call(PlayingMusicUpdateEvent event) {
                        // Shows the course title and refreshes progress from the server five
                        // seconds later.
                        ToastUtils.showToast("继续为您播放:"+coursename.getText().toString());
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateProgress();
                            }
                        }, 5000);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }));

        // Sent when audio begins. It dismisses loading, shows the controller, stops any video and
        // its trace, highlights the playing chapter and starts the progress loop.
        addSubscribe(RxBus.getInstance().toObservable(StartPlayingEvent.class)
        .observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Action1<StartPlayingEvent>() {
                    @Override
                    public void call(StartPlayingEvent event) {
                        if(loading!=null) {
                            loading.dismiss();
                        }
                        if(audioplayer.getVisibility() != View.VISIBLE){
                            audioplayer.setVisibility(View.VISIBLE);
                        }
                        //停止视频播放及计时
                        if(mVideoView.isCurrentPlay()) {
                            // The video is released before the stop trace reads its position.
                            mVideoView.releaseAllVideos();
                            RxBus.getInstance().post(new StopTraceEvent(courseid,currentccid,currentpath,0,mVideoView.getCurrentPositionWhenPlaying(),"StartPlayingEvent"));
                        }
                        setControllerInfo(mPlayService.getSong());
                        // Highlights the row whose id equals the song's ccid; cleanstyle runs
                        // first, so only that row stays highlighted.
                        adapter.setonplaystyle(mPlayService.getSong().getCcid());
                        mHandler.post(progressCallback);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }));

        addSubscribe(RxBus.getInstance().toObservable(PausePlayingEvent.class).subscribe(
                new Action1<PausePlayingEvent>() {
                    @Override
                    public void call(PausePlayingEvent event) {
                        // Pauses the service, marks the controller as paused and stops the
                        // progress loop.
                        mPlayService.pause();
                        audioplayer.setPlaying(false);
                        mHandler.removeCallbacks(progressCallback);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }));
    }

    /**
     * Binds the service on first use. If a service is already running, it shows the controller as
     * playing and restarts the progress loop.
     */
    void initPlayerController() {
        audioplayer.setPlayerListener(new MyPlayerListener());
        if(mPlayService == null) {
            getContext().bindService(new Intent(getContext(), PlayService.class), mConnection, Context.BIND_AUTO_CREATE);
        }else if(mPlayService != null && mPlayService.isRunstatus()){
            audioplayer.setVisibility(View.VISIBLE);
            audioplayer.setPlaying(true);
            setControllerInfo(mPlayService.getSong());
            mHandler.post(progressCallback);
        }
    }

    /**
     * Relays controller buttons to the static service; every action is ignored while no service is
     * bound.
     */
    class MyPlayerListener implements OutPlayerController.OutPlayerControllerListener {

        /**
         * Pressing the button toggles playback in one of four cases: playing saves the position
         * and pauses; paused resumes; a pending lastProgress is turned into a seek; otherwise
         * plain play. For example, a 300000 ms song with lastProgress 250 of a bar max of 1000
         * seeks to 75000 ms.
         */
        @Override
        public void play() {
            if (mPlayService == null) {
                return;
            }
            if (mPlayService.isPlaying()) {
                // Saves the position under currentccid before pausing, so a row click can resume
                // from it through LocalDB.
                LocalDB.saveOrUpdatePlayProgress(currentccid, mPlayService.getposition());
                mPlayService.pause();
            } else if (mPlayService.isPaused()) {
                mPlayService.play();
                lastProgress=0;
            }  else if(lastProgress!=0){
                long duration = mPlayService.getSong().getDuration();
                int progress = (int) ((((float) duration * lastProgress) / (float) audioplayer.getProgressMax()));
                mPlayService.seekTo(progress);
                lastProgress=0;
            }
            else{
                mPlayService.play();
            }
        }
        @Override
        public void next() {
            if (mPlayService == null) {
                return;
            }
            mPlayService.playNext();
        }
        @Override
        public void playList() {
            if (mPlayService == null) {
                return;
            }
        }
        @Override
        public void controller() {
            if (mPlayService == null) {
                return;
            }
        }
        /**
         * The progress value is passed straight to seekTo, in whatever units the controller
         * provides.
         */
        @Override
        public void gotoseek(int progress) {

            if (mPlayService != null) {
                mPlayService.seekTo(progress);
            }
        }
    }

    /**
     * One map per chapter with keys id, url, name, len, score and pcr. loadData also adds empty
     * maps for chapters without media, so lookups check containsKey.
     */
    List<Map<String,String>> mPlayList = new ArrayList<>();

    /**
     * Row holder. It keeps the row's views and the id, url and completion copied in during
     * onBindViewHolder, so clicks and lookups read row data from the holder.
     */
    private class WeikeViewItem extends RecyclerView.ViewHolder {
        View self;
        TextView subcourse;
        TextView score;
        TextView len;
        TextView pcr;
        ImageView playflag;
        ImageView flagbtn;
        /**
         * Creation order from onCreateViewHolder, not the adapter position; getindex returns this
         * number.
         */
        int index;
        String url;
        /**
         * Stays null when the pcr text is not an integer.
         */
        Integer percent;
        String id;
        /**
         * Set when pcr is exactly "100"; cleanstyle uses it to choose the completed colour.
         */
        boolean complete;
        public WeikeViewItem(View itemView) {
            super(itemView);
            self = itemView;
            subcourse = itemView.findViewById(R.id.subcourse);
            playflag  = itemView.findViewById(R.id.playflag);
            score  = itemView.findViewById(R.id.score);
            len  = itemView.findViewById(R.id.len);
            pcr  = itemView.findViewById(R.id.pcr);
            flagbtn  = itemView.findViewById(R.id.flagbtn);
        }
    }

    /**
     * Set in onDestroy so that pending checkstop polls stop.
     */
    boolean isdestory = false;
    /**
     * Static, so every instance of this fragment shares one paused flag; onPause sets it, onResume
     * clears it, and backstop sets it.
     */
    static boolean ispause;

    /**
     * Polls once a second while the fragment is paused and alive. If a player started during that
     * time it is paused and polling ends; otherwise it keeps waiting. Leaving the paused state or
     * destroying the fragment ends the chain.
     */
    private void checkstop() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isdestory){
                    if(ispause){
                        if(MyJZVideoPlayerStandard.playing){
                            MyJZVideoPlayerStandard.goOnPlayOnPause();
                        }else{
                            checkstop();
                        }
                    }
                }
            }
        }, 1000);
    }
    /**
     * Shows the chapter count from loadData.
     */
    TextView msxx;
    ImageButton sharebtn;
    /**
     * list holds every created holder in creation order and backs all lookups by chapter id.
     * hasmp3 caches the chapter ids that have songs.
     */
    private class WeikeAdapter extends RecyclerView.Adapter<WeikeViewItem> {
        List<WeikeViewItem> list = new ArrayList<WeikeViewItem>();
        Set<String> hasmp3 = new HashSet<>();
        /**
         * Each holder gets a click listener that reads audioflag at click time. Listen mode posts
         * a song list starting at this chapter; video mode plays the row's video.
         */
        @Override
        public WeikeViewItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.weike_item, parent, false);
            final WeikeViewItem viewHolder = new WeikeViewItem(itemView);
            viewHolder.self.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // Only rows showing the audio marker can start audio.
                   if(audioflag) {
                       if(viewHolder.flagbtn.getVisibility()!=View.VISIBLE){
                               ToastUtils.showToast("本课程没有音频资源");
                       }else{
                           if (loading != null) {
                               loading = new QMUITipDialog.Builder(getContext())
                                       .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                                       .setTipWord("正在加载...")
                                       .create();
                           }
                           // The dialog stays up until StartPlayingEvent or the empty-songs check
                           // dismisses it.
                           loading.show();
                           if (songs.size() == 0) {
                               if (loading != null) {
                                   loading.dismiss();
                               }
                               ToastUtils.showToast("本课程没有音频资源");
                               return;
                           }
                           // Sets the current chapter and highlights only this row before posting
                           // the playlist.
                           currentccid = viewHolder.id;
                           adapter.cleanstyle();
                           viewHolder.playflag.setImageResource(R.mipmap.music);
                           viewHolder.subcourse.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                           viewHolder.subcourse.setTextColor(Color.parseColor("#FE6D4B"));

                           // Starts from the position saved locally for this chapter; LocalDB
                           // supplies the value.
                           long progress = LocalDB.getPlayProgress(currentccid);
                           reindexSong(songs);
                           //更新播放列表或开始播放
                           RxBus.getInstance().post(new PlaylistCreatedEvent(songs,currentccid, progress));
                           recyclerView.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   updateProgress();
                               }
                           }, 5000);
                       }
                   }else{
                       //切换播放课程
                       if(currentccid != null) {
                           //记录播放进度
                           LocalDB.saveOrUpdatePlayProgress(currentccid, mVideoView.getCurrentPositionWhenPlaying());
                       }

                       adapter.cleanstyle();
                       // The stop trace is posted before currentccid and currentpath change, so it
                       // is recorded against the outgoing chapter.
                       mVideoView.releaseAllVideos();
                       //重置cover及视频控件
                       resetCover();

                       RxBus.getInstance().post(new StopTraceEvent(courseid,currentccid,currentpath,0,mVideoView.getCurrentPositionWhenPlaying(),"SWITCHAUDIO"));


                       viewHolder.playflag.setImageResource(R.mipmap.music);
                       viewHolder.subcourse.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                       viewHolder.subcourse.setTextColor(Color.parseColor("#FE6D4B"));
                       // Only now are the clicked row's id and url made current.
                       currentccid = viewHolder.id;
                       currentpath = viewHolder.url;
                       LinkedHashMap<String, String> sources = new LinkedHashMap<>();
                       // A row bound from an empty map has no url; the click ends after
                       // highlighting, with the video view shown but not set up.
                       if(viewHolder.url == null){
                           return;
                       }
                       // Same prefix rule as the other video paths: only http and https URLs in
                       // these two cases are used as they are.
                       if(!viewHolder.url.startsWith("http://")&&!viewHolder.url.startsWith("HTTP://")&&!currentpath.startsWith("https://")&&!currentpath.startsWith("HTTPS://")){
                           sources.put("高清", "http://www.learning-portal.example/resources/"+currentpath);
                       }else{
                           sources.put("高清",currentpath);
                       }
                       Object[] dataSourceObjects = {sources,false,new HashMap()};
                       mVideoView.setUp(dataSourceObjects, 0, 0, cname);
                       //检测课程播放进度,上次播放到哪一步
                       long p = LocalDB.getPlayProgress(currentccid);
                       // A saved position of 0 starts the chapter from the beginning.
                       if(p > 0L){
                           mVideoView.seekToInAdvance = p;
                       }
                       mVideoView.startVideo();
                       //播放视频之后更新课程进度
                       recyclerView.postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               updateProgress();
                           }
                       }, 5000);
                   }
                }
            });
            // The index is the list size before adding, so the first holder gets 0, the second 1,
            // and so on.
            viewHolder.index = list.size();
            list.add(viewHolder);
            return viewHolder;
        }
        /**
         * Scrolls to each entry whose URL contains path as a substring, so the last match decides
         * the final position. For example, "c1.mp4" matches "a/c1.mp4". Entries without a url key
         * are skipped.
         */
        public void findIndex(String path){
            for (int i = 0; i < mPlayList.size(); i++) {
                Map<String, String> info = mPlayList.get(i);
                if(info.containsKey("url")){
                    String url = info.get("url");
                    int index = url.indexOf(path);
                    if(index != -1) {
                        recyclerView.scrollToPosition(i);
                    }
                }
            }
        }

        /**
         * Starts the first entry whose URL contains path and whose row holder exists. Entries
         * without a holder are skipped, and the loop stops after one video starts.
         */
        public void playing(String path, boolean full){
            for (int i = 0; i < mPlayList.size(); i++) {
                Map<String, String> info = mPlayList.get(i);
                if(info.containsKey("url")){
                    String url = info.get("url");
                    int index = url.indexOf(path);
                    if(index != -1) {
                            String id = info.get("id");
                            WeikeViewItem item = getindexItem(id);
                            if(item == null){
                                continue;
                            }
                            // Releases any video first, then makes this row's id and url current.
                            mVideoView.releaseAllVideos();
                            currentccid = item.id;
                            currentpath = item.url;

                            item.playflag.setImageResource(R.mipmap.music);
                            item.subcourse.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                            item.subcourse.setTextColor(Color.parseColor("#FE6D4B"));

                            LinkedHashMap<String, String> sources = new LinkedHashMap<>();
                            if(!item.url.startsWith("http://")&&!item.url.startsWith("HTTP://")&&!item.url.startsWith("https://")&&!item.url.startsWith("HTTPS://")){
                                sources.put("高清", "http://www.learning-portal.example/resources/"+item.url);
                            }else{
                                sources.put("高清",item.url);
                            }
                            Object[] dataSourceObjects = {sources,false,new HashMap()};
                            mVideoView.setUp(dataSourceObjects, 0, 0, cname);
                            mVideoView.startVideo();
                            //尝试自动全屏播放
                        if(full) {
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mVideoView.fullscreenButton.callOnClick();
                                }
                            }, 1000);
                        }

                        break;
                    }
                }
            }
        }

        /**
         * Clicks the first row, in creation order, whose audio marker is visible and whose percent
         * is null or not 100. It is called in listen mode, so the click takes the audio branch.
         */
        public void autoplay(){
            boolean havenp = false;
            for(WeikeViewItem item:list){
                if(item.flagbtn.getVisibility() == View.VISIBLE) {
                    //播放第一个未完成的音频课程
                    if(item.percent==null || item.percent!=100) {
                        havenp = true;
                        item.itemView.callOnClick();
                        break;
                    }
                }
            }
            if(!havenp){
                ToastUtils.showToastLong("音频课程全部为完成状态,请播放其他课程.");
            }
        }

        /**
         * Clears all highlights, then highlights each row whose id equals ccid; a null ccid
         * highlights nothing.
         */
        public void setonplaystyle(String ccid){
            cleanstyle();
            for (WeikeViewItem item:list) {
                if(item.id != null && item.id.equals(ccid)){
                    item.playflag.setImageResource(R.mipmap.music);
                    item.subcourse.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    item.subcourse.setTextColor(Color.parseColor("#FE6D4B"));
                }
            }
        }
        /**
         * Type 1 shows markers for chapters with songs; any other value hides every marker.
         */
        public void showaudio(int type){
            if(type == 1){
                updatelistenflag();
            }else{
                for(WeikeViewItem item:list){
                    item.flagbtn.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Builds hasmp3 from songs only while the set is empty, so it is retried if songs were
         * still empty on an earlier call. It only shows markers and never hides one.
         */
        private void updatelistenflag() {
            WeikeViewItem item;
            if(hasmp3.size() == 0) {
                for (Song song : songs) {
                    hasmp3.add(song.getCcid());
                }
            }
            //将含有音频的item单独提出来容易,快速查询
            for(Iterator it = list.iterator(); it.hasNext();) {
                item = (WeikeViewItem) it.next();
                //根据ccid来查找
                if (hasmp3.contains(item.id)) {
                    item.flagbtn.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Resets every row to the idle icon, normal weight and a colour chosen by completion. Both
         * colours are ARGB: "#B2000000" is black with alpha 0xB2, about 70 percent opaque.
         */
        public void cleanstyle(){
            for (WeikeViewItem item:list) {
                item.playflag.setImageResource(R.mipmap.wpmusic);
                if(item.complete){
                    item.subcourse.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    item.subcourse.setTextColor(Color.parseColor("#88888888"));
                }else {
                    item.subcourse.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    item.subcourse.setTextColor(Color.parseColor("#B2000000"));
                }
            }
        }

        /**
         * The position serves as a stable id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every position is its own view type, so RecyclerView never rebinds a holder to another
         * row, and each holder's id and url stay tied to one chapter.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Copies the row's map into the views and the holder. When pcr is missing or not numeric,
         * parseInt throws, the exception is printed and percent keeps its old value; the label
         * still shows the raw text.
         */
        @Override
        public void onBindViewHolder(@NonNull WeikeViewItem holder, int position) {
            holder.score.setText("学时:"+mPlayList.get(position).get("score"));
            holder.len.setText("时长:"+ DateTimeUtils.formattime(mPlayList.get(position).get("len")));
            holder.subcourse.setText(mPlayList.get(position).get("name"));
            String percent = mPlayList.get(position).get("pcr");//完成度
            try {
                holder.percent = Integer.parseInt(percent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.pcr.setText("进度:"+percent+"%");
            // Only the exact text "100" marks a row as complete.
            if("100".equals(percent)){
                holder.complete = true;
                holder.subcourse.setTextColor(Color.parseColor("#808080"));
            }
            holder.url = mPlayList.get(position).get("url");
            holder.id = mPlayList.get(position).get("id");
        }

        @Override
        public int getItemCount() {
            return mPlayList.size();
        }

        /**
         * Linear search over created holders; returns null when no bound row has that id.
         */
        public WeikeViewItem getindexItem(String ccid){
            for (WeikeViewItem item:list) {
                if(item.id != null && item.id.equals(ccid)){
                    return item;
                }
            }
            return null;
        }

        /**
         * Returns the holder's creation index, or -1 when no bound row has that id.
         */
        public int getindex(String ccid){
            for (WeikeViewItem item:list) {
                    if(item.id != null && item.id.equals(ccid)){
                        return item.index;
                    }
            }
            return -1;
        }
    }

    /**
     * Entries without an id are skipped; a null ccid matches nothing, so the result is null.
     */
    private String getpathByCCID(String ccid){
        for (int i = 0; i < mPlayList.size(); i++) {
            Map<String, String> info = mPlayList.get(i);
            if(info.containsKey("id")){
                if(info.get("id").equals(ccid)){
                    return info.get("url");
                }
            }
        }
        return null;
    }

    /**
     * Exact URL comparison, unlike the substring match in findIndex and playing.
     */
    private String getccidByUrl(String path){
        if(path == null){
            return null;
        }
        for (int i = 0; i < mPlayList.size(); i++) {
            Map<String, String> info = mPlayList.get(i);
            if(info.containsKey("url")){
                if(info.get("url").equals(path)){
                    return info.get("id");
                }
            }
        }
        return null;
    }

    /**
     * Same start sequence as the cover play button, except that it hides the video view first and
     * does not derive currentccid from the resume URL.
     */
    private void initvideoplay(){
        mVideoView.setVisibility(View.GONE);
        if(mPlayList!=null && mPlayList.size()>0){
            adapter.cleanstyle();
            resetCover();
            currentpath = mPlayList.get(0).get("url");
            currentccid = mPlayList.get(0).get("id");
            if(currentpath == null){
                //课程标识错误
                ToastUtils.showToast("课程信息错误，请联系管理员");
                popBackStack();
                return;
            }
            mVideoView.setVisibility(View.VISIBLE);
            cover.setVisibility(View.GONE);
            bgp.setVisibility(View.GONE);
            if(cs != null){
                //自动播放断点ccid的资源
                currentpath = cs.getCatalogname();
                if(currentpath == null){
                    adapter.playing(mPlayList.get(0).get("url"), false);
                }else{
                    adapter.findIndex(currentpath);
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.playing(currentpath, false);
                            //设置断点位置
                            if(cs.getSchedule() != null){
                                mVideoView.seekToInAdvance = cs.getSchedule();
                            }
                        }
                    }, 500);
                }
            }
            else{
                adapter.playing(currentpath, false);
            }
        }else{
            ToastUtils.showToast("加载课程信息错误,请退出重试 ");
            popBackStack();
        }
    }

    /**
     * Fetches the course detail again and rebuilds mPlayList so completion percentages refresh.
     * Unlike loadData, chapters without media are left out here, so the list can be shorter after
     * a refresh.
     */
    private void updateProgress() {
        Map<String, String> map = new HashMap<String, String>();
        JSONObject params = new JSONObject();
        params.put("appcustomeruuid", AppClient.APPUUID);
        params.put("cid", courseid);
        // The payload JSON is wrapped by JWTUtil.createJWT and sent as the single form field
        // "requestvalue", the same way as in loadData and getSongs.
        String str = JWTUtil.createJWT(AppClient.UID, params.toJSONString(), 10 * 60 * 1000, null);
        map.put("requestvalue", str);
        mCompositeSubscription.add(AppClient.getApiService().getCourseDetail(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<CourseDetail>() {
                    @Override
                    protected void onSuccess(CourseDetail courseDetail) {
                        // Clears and refills the list within the same callback, then notifies the
                        // adapter once.
                        mPlayList.clear();
                        for (CourseChapter chapter:courseDetail.getChaper()){
                            Map<String, String> item = new HashMap<String, String>();
                            if(chapter.getCourseMedia().size()>0) {
                                item.put("id", chapter.getId());
                                item.put("url", chapter.getCourseMedia().get(0).getMediapath());
                                item.put("name", chapter.getName());
                                item.put("len", chapter.getLearntime());
                                item.put("score", chapter.getCredit());
                                item.put("pcr", chapter.getPercent());
                                mPlayList.add(item);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }));
    }

    //返回页面后暂停视频课程
    private void backstop(){
        //视频暂停,停止计时
        RxBus.getInstance().post(new StopTraceEvent(courseid,currentccid,currentpath,0,mVideoView.getCurrentPositionWhenPlaying(),"backstop"));
        //停止播放视频,显示播放按钮
        MyJZVideoPlayerStandard.releaseAllVideos();
        // Hides the video and shows the description, cover, play button and background, the
        // opposite of resetCover. It also sets the shared paused flag.
        mVideoView.setVisibility(View.GONE);
        descr.setVisibility(View.VISIBLE);
        cover.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        bgp.setVisibility(View.VISIBLE);
        ispause = true;
    }

    /**
     * Adds the overflow menu and the back button, then sets the title.
     */
    private void initTopBar() {
        mTopBar.addRightImageButton(R.mipmap.icon_topbar_overflow,R.id.topbar_right_change_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBottomSheetList();
                    }
                });

        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In listen mode the back button leaves the video alone, so the audio service
                // keeps playing after the page closes.
                if(!audioflag) {
                    backstop();
                }
                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * 底部弹出菜单
     * */
    private void showBottomSheetList() {
        // Single-item sheet; position 0 is the rating entry.
        new QMUIBottomSheet.BottomListSheetBuilder(getActivity())
                .addItem("课程评分")
                .setOnSheetItemClickListener(new QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener() {
                    @Override
                    public void onClick(QMUIBottomSheet dialog, View itemView, int position, String tag) {
                        dialog.dismiss();
                        if(position == 0){
                            //如果没做过评价弹出评分,反之系统提示
                            SQLiteDB db = new SQLiteDB(getContext());
                            // The database is closed before the result is used. A positive count
                            // means this course was already rated, so the rating page is not
                            // opened.
                            Integer count = db.isScore(courseid);
                            db.close();
                            if(count>0) {
                                ToastUtils.showToast("课程您已经评分.");
                            }else{
                                startFragment(CourseScoreFragment.newInstance(courseid));
                            }
                        }
                    }
                })
                .build()
                .show();
    }

    /**
     * The arguments must contain "cid" and may contain "ztb"; onCreateView reads both.
     */
    public static WeikeListFragment newInstance(Bundle arguments) {
        WeikeListFragment fragment = new WeikeListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * 加载课程数据
     * */
    private void loadData() {
        // First load of the course. It sets the resume schedule, name, description, cover image
        // and title, then adds one map per chapter. Chapters without media add an empty map, so
        // the count and positions match the server's chapter list.
        Map<String, String> map = new HashMap<String, String>();
        JSONObject params = new JSONObject();
        params.put("appcustomeruuid", AppClient.APPUUID);
        params.put("cid", courseid);
        String str = JWTUtil.createJWT(AppClient.UID, params.toJSONString(), 10 * 60 * 1000, null);
        map.put("requestvalue", str);
        mCompositeSubscription.add(AppClient.getApiService().getCourseDetail(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<CourseDetail>() {
                    @Override
                    protected void onSuccess(CourseDetail courseDetail) {
                        cs = courseDetail.getCourseSchedule();
                        cname = courseDetail.getName();
                        //设置简介
                        descr.setText(courseDetail.getSummary());

                        // The cover image URL is the resource base followed by the course's image
                        // path, loaded into the background view.
                        Picasso.get()
                                .load("http://www.learning-portal.example/resources/"+courseDetail.getImgurl())
                                .into(bgp);

                        //设置标题
                        coursename.setText(courseDetail.getName());
                        for (CourseChapter chapter:courseDetail.getChaper()){
                            Map<String, String> item = new HashMap<String, String>();
                            if(chapter.getCourseMedia().size()>0) {
                                item.put("id", chapter.getId());
                                item.put("url", chapter.getCourseMedia().get(0).getMediapath());
                                item.put("name", chapter.getName());
                                item.put("len", chapter.getLearntime());
                                item.put("score", chapter.getCredit());
                                item.put("pcr", chapter.getPercent());
                            }
                            mPlayList.add(item);
                        }
                        // The count includes chapters without media.
                        msxx.setText("本课程共"+mPlayList.size()+"讲");
                        adapter.notifyDataSetChanged();

                        // Songs are requested only once per fragment, because songs is never
                        // cleared.
                        if(songs.size() == 0){
                            getSongs();
                        }
                        // getSongs is asynchronous, so the markers are refreshed after two seconds
                        // in listen mode; songs arriving later only show up on the next
                        // showaudio(1).
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                if(audioflag) {
                                    if(adapter!=null) {
                                        adapter.updatelistenflag();
                                    }
                                }
                            }
                        }, 2000);

                        // Dismisses only a dialog that is still showing.
                        if(loading != null&&loading.isShowing()) {
                            loading.dismiss();
                        }
                    }
                }));
    }

    /**
     * The resume schedule, and the path and chapter id of the current video; the trace events and
     * the next-chapter logic read them.
     */
    CourseSchedule cs = null;
    String currentpath = null;
    String currentccid = null;
    /**
     * JZVideoPlayer.backPress returns true when the player handled the key itself, for example
     * leaving full-screen, and back is then consumed. Otherwise the video trace stops, all players
     * are released and false lets the page close.
     */
    @Override
    protected boolean handlerBackPress() {

        if(JZVideoPlayer.backPress()) {
            //如果全屏直接退出
            return true;
        }
        RxBus.getInstance().post(new StopTraceEvent(courseid,currentccid,currentpath,0,mVideoView.getCurrentPositionWhenPlaying(),"handlerBackPress"));
        MyJZVideoPlayerStandard.releaseAllVideos();
        return false;
    }

    private void reindexSong(List<Song> songs) {
    }

    /**
     * Builds one Song per object in the voice response. Each song is joined to mPlayList by
     * courseChapterId for its video URL and title, so it relies on loadData having filled the list
     * first. The first song added reveals the listen button.
     */
    private void getSongs(){
        Map<String, String> map = new HashMap<String, String>();
        JSONObject params = new JSONObject();
        params.put("appcustomeruuid", AppClient.APPUUID);
        params.put("courseid", courseid);
        params.put("oorganid", AppClient.OORGANID);

        String str = JWTUtil.createJWT(AppClient.UID, params.toJSONString(), 10 * 60 * 1000, null);
        map.put("requestvalue", str);
        mpaycs.add(AppClient.getApiService().coursechaptervoice(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONArray>() {
                    @Override
                    protected void onSuccess(JSONArray array) {
                        if(array == null){
                            return;
                        }
                        Song song ;
                        for (int i=0;i<array.size();i++)
                        {
                            JSONObject obj=array.getJSONObject(i);
                            song = new Song();
                            song.setCourseid(courseid);
                            song.setZtb(ztb);
                            String videopath = "";
                            String mp3title = "";
                            // The loop does not stop at a match, so when ids repeat the last
                            // matching entry supplies the URL and title.
                            for (Map<String, String> mapmp4 : mPlayList) {
                                String id = mapmp4.get("id");
                                //判断课程id相等的视频是否有地址,有则保存
                                if (obj.getString("courseChapterId").equals(id)){
                                    videopath = mapmp4.get("url");
                                    mp3title = mapmp4.get("name");
                                }
                            }
                            // A matched entry without a url yields null here, and the song gets
                            // "-" as its video path.
                            if(videopath != null){
                                if(!videopath.startsWith("http://")&&!videopath.startsWith("HTTP://")){
                                    videopath = "http://www.learning-portal.example/resources/"+videopath;
                                }
                                song.setVideopath(videopath);
                            }else{
                                song.setVideopath("-");
                            }

                            song.setCcid(obj.getString("courseChapterId"));
                            // The audio path always gets the resource base prefixed, without the
                            // absolute-URL check used for video.
                            song.setPath("http://www.learning-portal.example/resources/"+obj.getString("url"));
                            song.setTitle(mp3title);
                            song.setArtist("课程");
                            song.setAlbum(coursename.getText().toString());
                            songs.add(song);
                            //可以播放之后,显示播放按钮

                            if(listenbtn.getVisibility() == View.GONE) {
                                listenbtn.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }));
    }

    /**
     * Shows the video view and hides the description, cover, play button and background before a
     * video starts.
     */
    private void resetCover(){
        mVideoView.setVisibility(View.VISIBLE);
        descr.setVisibility(View.GONE);
        cover.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        bgp.setVisibility(View.GONE);
    }

    /**
     * Stops checkstop polling, releases all players, ends both subscription groups and stops the
     * progress loop before the base teardown.
     */
    public void onDestroy() {
        isdestory = true;
        MyJZVideoPlayerStandard.releaseAllVideos();
        mpaycs.unsubscribe();
        mCompositeSubscription.unsubscribe();
        mHandler.removeCallbacks(progressCallback);
        super.onDestroy();
    }

    /**
     * Resumes the player paused in onPause and clears the shared paused flag, so checkstop stops
     * polling.
     */
    public void onResume() {
        super.onResume();
        MyJZVideoPlayerStandard.goOnPlayOnResume();
        ispause = false;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Sets the shared paused flag and starts checkstop, so a video that starts after this point is
     * paused as well. Then it pauses the player and posts a stop trace.
     */
    @Override
    public void onPause() {
        super.onPause();
        ispause = true;
        checkstop();
        MyJZVideoPlayerStandard.goOnPlayOnPause();
        //视频暂停,停止计时
        RxBus.getInstance().post(new StopTraceEvent(courseid,currentccid,currentpath,0,mVideoView.getCurrentPositionWhenPlaying(),"onPause"));
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
