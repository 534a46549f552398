/*
 * Drives a screen for studying one course, with video playback through the player view and chapter
 * audio through a bound PlayService. onCreateView reads the course id, binds or restores the audio
 * controller, subscribes to bus events and requests the course detail; its reply builds the
 * chapter-to-media map, the five child pages and the first video set-up, then fetches the chapter
 * voices as Songs. Video and audio share currentccid, currentpath and mediaindex, and the handlers
 * shown here stop one medium when the other starts. StartTraceEvent and StopTraceEvent posts
 * bracket each stretch of video play, while a Timer sends UpdateTraceEvent every five minutes and
 * a one-second tick feeds currentPosition and the courseware page. Code addresses child pages by
 * index in mPageList: 0 is SubCourseFragment, 2 CourseChaperFragment and 3 CoursewareFragment.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.jzvd.JZMediaManager;
import cn.jzvd.JZUtils;
import cn.jzvd.JZVideoPlayer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.carlt.networklibs.NetType;
import com.carlt.networklibs.NetworkManager;
import com.carlt.networklibs.annotation.NetWork;
import com.qmuiteam.qmui.widget.QMUIPagerAdapter;
import com.qmuiteam.qmui.widget.QMUITabSegment;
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
import com.zalvafen.ahgbjyv2.fragment.course.CourseChaperFragment;
import com.zalvafen.ahgbjyv2.fragment.course.CourseScoreFragment;
import com.zalvafen.ahgbjyv2.fragment.course.CourseSummaryFragment;
import com.zalvafen.ahgbjyv2.fragment.course.CoursewareFragment;
import com.zalvafen.ahgbjyv2.fragment.course.LearningNotesFragment;
import com.zalvafen.ahgbjyv2.fragment.course.SubCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.exam.ExamAnswerFragment;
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
import com.zalvafen.ahgbjyv2.fragment.listen.event.UpdateTraceEvent;
import com.zalvafen.ahgbjyv2.fragment.personal.MyExamFragment;
import com.zalvafen.ahgbjyv2.model.CourseChapter;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.model.CourseMedia;
import com.zalvafen.ahgbjyv2.model.CourseSchedule;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;
import com.zalvafen.ahgbjyv2.utils.PlayEventListener;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;
import com.zalvafen.ahgbjyv2.utils.Utils;
import com.zalvafen.ahgbjyv2.widget.FixedViewPager;
import com.zalvafen.ahgbjyv2.widget.JZMediaIjkplayer;
import com.zalvafen.ahgbjyv2.widget.MyJZVideoPlayerStandard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LearnCourseFragment extends BaseFragment {

    QMUITopBar mTopBar;
    QMUITabSegment mTabSegment;
    FixedViewPager mContentViewPager;
    private static String TAG = "PLAYVIDEO";
    MyJZVideoPlayerStandard mVideoView;
    /**
     * Set from the "ztb" argument in onCreateView; getInt yields 0 when the key is absent. Each
     * Song built in getSongs gets this value.
     */
    Integer ztb = null;
    /**
     * A cancelled java.util.Timer cannot schedule again, so every cancel also sets this to null,
     * and the next start of playback (onStart or statePlaying) creates a new one.
     */
    Timer playtrace = new Timer();
    /**
     * Chapter id to that chapter's ordered, full media URLs. Only buildMediaList fills it, so a
     * chapter without a usable media path has no key here; getccid(String) searches its values to
     * map a URL back to its chapter.
     */
    Map<String, List<String>> medialist = new HashMap<>();
    /**
     * Chapter ids in server order, holding only chapters that have media. nextcheap walks this
     * list to find the chapter after the current one.
     */
    List<String> chapterlist = new LinkedList<>();
    /**
     * Chapter now selected for video or audio. It stays null until buildMediaList picks the first
     * chapter, and it changes on chapter moves, PlaylistDeletedEvent and playSubCourse.
     */
    String currentccid=null;
    /**
     * Media URL last given to the player. It is matched against the server resume path, against
     * gotoplay's catalog name and sent in every trace event.
     */
    String currentpath=null;
    /**
     * Index into medialist.get(currentccid); every chapter change resets it to 0 before
     * currentpath is read.
     */
    int mediaindex=0;
    /**
     * Holds the course detail requests (loadData, loadExam, RefreshData) and the exam info
     * request; unsubscribed in onDestroy.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Holds every bus subscription from registerEvents, through addSubscribe, plus the voice list
     * request; unsubscribed in onDestroy.
     */
    private CompositeSubscription mpaycs = new CompositeSubscription();
    /**
     * Filled only in loadData's success handler, in tab order. Before that reply it is empty, so
     * handlers that call mPageList.get(0), get(2) or get(3) rely on the course detail having
     * loaded.
     */
    private List<BaseFragment> mPageList = new ArrayList<>();
    /**
     * Set by onPause, the back button and onDestroy, cleared by onResume. checkstop keeps polling
     * only while it is true.
     */
    boolean ispause=false;
    ImageView audioimg;
    /**
     * True while TraceTask and TimeLineTask are scheduled on playtrace. onStart and statePlaying
     * both test it, so a second callback does not schedule a second pair of tasks.
     */
    boolean playtraceflag=false;
    /**
     * Shown at create time and when switching to audio or picking an audio chapter; dismissed by
     * the course detail reply or its failure, by StartPlayingEvent and by RefreshData.
     */
    QMUITipDialog loading=null;
    OutPlayerController audioplayer;
    /**
     * Chapter voice Songs built by getSongs, reordered by reindexSong and handed to
     * PlayService.play or setSong.
     */
    private List<Song> songs = new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this fragment; each onCreateView overwrites it
     * with its own "cid" argument.
     */
    static String courseid;
    /**
     * Start point taken from the latest PlaylistCreatedEvent. It is kept so onServiceConnected can
     * start playback from it when the service was not yet bound.
     */
    long position=0;
    /**
     * Static, so it outlives one fragment instance; a later instance sees audio that is still
     * running and initPlayerController shows the controller without binding again.
     */
    private static PlayService mPlayService;
    /**
     * Keeps the five pages as child fragments of this fragment, tagged by container id and
     * position. Pages that leave the pager are detached, not removed, so their state stays in the
     * child manager, and all steps of one pager update are batched into a single transaction that
     * finishUpdate commits.
     */
    QMUIPagerAdapter pagerAdapter = new QMUIPagerAdapter() {

        // Opened lazily by populate or destroy and shared by all of their calls within one update;
        // finishUpdate commits it and resets it to null.
        private FragmentTransaction mCurrentTransaction;
        // Page that has menu visibility and the user-visible hint; setPrimaryItem moves both to a
        // newly selected page.
        private Fragment mCurrentPrimaryItem = null;

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == ((Fragment) o).getView();
        }

        // Returns the prebuilt page, so mPageList must hold getCount() entries before the adapter
        // is set; loadData adds all five first.
        @Override
        protected Object hydrate(ViewGroup vg, int i) {
            return mPageList.get(i);
        }

        // A fragment already in the child manager under this tag is attached again; otherwise the
        // page object is added under the tag. For container id 123 and position 2 the tag is
        // "lcf:123:2". Pages other than the primary one start with menu and visible hint off.
        @Override
        protected void populate(ViewGroup container, Object item, int position) {
            String name = makeFragmentName(container.getId(), position);
            if (mCurrentTransaction == null) {
                mCurrentTransaction = getChildFragmentManager().beginTransaction();
            }

            Fragment fragment = getChildFragmentManager().findFragmentByTag(name);
            if (fragment != null) {
                mCurrentTransaction.attach(fragment);
            } else {
                fragment = (Fragment) item;
                mCurrentTransaction.add(container.getId(),
                        fragment, name);
            }
            if (fragment != mCurrentPrimaryItem) {
                fragment.setMenuVisibility(false);
                fragment.setUserVisibleHint(false);
            }
        }

        @Override
        protected void destroy(ViewGroup container, int position, Object item) {
            if (mCurrentTransaction == null) {
                mCurrentTransaction = getChildFragmentManager().beginTransaction();
            }
            mCurrentTransaction.detach((Fragment) item);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            if (container.getId() == View.NO_ID) {
                throw new IllegalStateException("ViewPager with adapter " + this
                        + " requires a view id");
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mCurrentTransaction != null) {
                mCurrentTransaction.commitNowAllowingStateLoss();
                mCurrentTransaction = null;
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object item) {
            Fragment fragment = (Fragment) item;
            if (fragment != mCurrentPrimaryItem) {
                if (mCurrentPrimaryItem != null) {
                    mCurrentPrimaryItem.setMenuVisibility(false);
                    mCurrentPrimaryItem.setUserVisibleHint(false);
                }
                if (fragment != null) {
                    fragment.setMenuVisibility(true);
                    fragment.setUserVisibleHint(true);
                }
                mCurrentPrimaryItem = fragment;
            }
        }

        private String makeFragmentName(int containerViewId, long id) {
            return "lcf" + ":" + containerViewId + ":" + id;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position)
            {
                case 1:
                    return "简介";
                case 2:
                    return  "章节";
                case 3:
                    return "课件";
                case 4:
                    return "笔记";
                default:
                    return "课程";
            }

        }
    };

    /**
     * Routes bus subscriptions into mpaycs so onDestroy ends them together with the voice request.
     */
    protected void addSubscribe(Subscription subscription) {
        mpaycs.add(subscription);
    }

    /**
     * Cleared in loadData when the course's publication string lacks the prefix tested there;
     * passed to the pages as "show".
     */
    boolean showaudio= true;
    /**
     * Server resume point from the course detail. initvideoplay drops it when its path is not one
     * of the URLs in medialist.
     */
    CourseSchedule cs=null;     //课程进度
    /**
     * Course type from the detail; the value 1 gates the completion dialog and the exam branch of
     * the menu.
     */
    Integer coursetype=0;
    String coursename=null;
    /**
     * Cover image URL that switchaudio shows in place of the video.
     */
    String courseimg = null;
    /**
     * Chapter id to chapter name, used for Song titles in getSongs.
     */
    Map<String,String> ccnames = new HashMap<>();

    /**
     * Created with the fragment on the main thread; it runs progressCallback and is stripped of it
     * in onDestroy and on PausePlayingEvent.
     */
    private Handler mHandler = new Handler();

    /**
     * Set in onServiceConnected; onDestroy unbinds only when it is true and then clears it.
     */
    private boolean isBinded;
    private Intent serviceIntent;
    /**
     * Set when a playlist arrives before the service is bound, so onServiceConnected starts
     * playback instead of only loading the songs.
     */
    private boolean playOnceBind;


    /**
     * 进度条的更新间隔时间
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;
    /**
     * Controller progress on the controller's own scale; MyPlayerListener.play converts it to a
     * seek position and resets it to 0 after use.
     */
    private int lastProgress;

    /**
     * Returns the selected chapter; getccid(String) below instead maps a URL to its chapter.
     */
    public String getccid(){
        return currentccid;
    }
    /**
     * Leaving the screen pauses video, starts the checkstop poll, reports the stop with the
     * current position, and cancels periodic tracing until playback starts again.
     */
    @Override
    public void onPause() {
        super.onPause();
        MyJZVideoPlayerStandard.clearSavedProgress(getContext(), null);
        MyJZVideoPlayerStandard.goOnPlayOnPause();
        ispause =true;
        checkstop();
        RxBus.getInstance().post(new StopTraceEvent(courseid, currentccid, currentpath, 0, mVideoView.getCurrentPositionWhenPlaying(), "onPause"));

        if(playtrace!=null)
        {
            playtrace.cancel();
            playtrace=null;
            playtraceflag=false;
        }

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * Polls once a second while the fragment is alive and paused. When the player reports playing
     * it calls goOnPlayOnPause once and stops polling; otherwise it schedules itself again.
     * onResume clearing ispause or onDestroy setting isdestory ends the loop. The Handler binds to
     * the calling thread's looper, the main thread here.
     */
    private void checkstop(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isdestory) {
                    if (ispause) {
                        if (MyJZVideoPlayerStandard.playing)
                        MyJZVideoPlayerStandard.goOnPlayOnPause();
                        else
                        {
                            checkstop();
                        }
                    }
                }
            }
        }, 1000);

    }
    @Override
    public void onResume() {
        super.onResume();
        if (ispause)
            MyJZVideoPlayerStandard.goOnPlayOnResume();
        ispause=false;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected View onCreateView() {
        // The order matters: arguments are read before the player controller and bus events are
        // set up, and loadData runs last because its reply uses every view and the video listener
        // set here.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_learn_course_tabsegment, null);
        loading=new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载...")
                .create();
        loading.show();
        Bundle bundle = getArguments();
        // Writes the static course id shared by all instances.
        courseid = bundle.getString("cid");
        ztb = bundle.getInt("ztb");
        audioimg= root.findViewById(R.id.audioimg);
        audioplayer = root.findViewById(R.id.player_controller);
        // Binds the audio service or restores its controller state before events are registered,
        // so the PlaylistCreatedEvent handler already finds a listener on the controller.
        initPlayerController();
        registerEvents();
        mTopBar = root.findViewById(R.id.topbar);
        mTabSegment = root.findViewById(R.id.tabSegment);
        mContentViewPager = root.findViewById(R.id.contentViewPager);
        mVideoView=root.findViewById(R.id.videoView);
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToastUtils.showToastLong("qqqqq");
            }
        });
        //网络监听
        NetworkManager.getInstance().registerObserver(this);
        // The player's callbacks drive tracing: starts post StartTraceEvent and schedule the
        // timers once, pauses and completion post StopTraceEvent.
        mVideoView.setListener(new PlayEventListener() {
            @Override
            public void onStart() {
                // Starting a video pauses the audio service, hides its controller and resets the
                // listen button on page 0, so that the two media do not play at once.
                if(mPlayService!=null&&mPlayService.isPlaying()){
                    mPlayService.pause();
                    audioplayer.setVisibility(View.GONE);
                    SubCourseFragment fragment = (SubCourseFragment)mPageList.get(0);
                    if(fragment !=null)
                    {
                        fragment.updatelistenbtn();
                    }
                }
                // The start event carries the position at start, which is the resume point when
                // seekToInAdvance was set.
                RxBus.getInstance().post(new StartTraceEvent(courseid, currentccid, currentpath, 0, mVideoView.getCurrentPositionWhenPlaying()));
                if(!playtraceflag)
                {
                    if(playtrace==null)
                        playtrace=new Timer();
                    Log.d(TAG,"play trace with StartTraceEvent");
                    // TraceTask runs every 300000 ms, five minutes, after a first delay of five
                    // minutes; TimeLineTask runs every 1000 ms from one second on.
                    playtrace.scheduleAtFixedRate(new TraceTask(), 300000 ,300000 );
                    playtrace.scheduleAtFixedRate(new TimeLineTask(), 1000, 1000);
                    playtraceflag=true;
                }
                SubCourseFragment fragment = (SubCourseFragment)mPageList.get(0);
                if(fragment !=null)
                {
                    // Highlights the playing chapter on page 0.
                    fragment.updateStyle(currentccid);
                }

            }

            @Override
            public void statePlaying() {
                // Posts the same start event as onStart without pausing audio; playtraceflag keeps
                // a second pair of tasks off the timer when both callbacks fire.
                RxBus.getInstance().post(new StartTraceEvent(courseid, currentccid, currentpath, 0, mVideoView.getCurrentPositionWhenPlaying()));
                if(!playtraceflag)
                {
                    if(playtrace==null)
                        playtrace=new Timer();
                    Log.d(TAG,"play trace with StartTraceEvent");
                    playtrace.scheduleAtFixedRate(new TraceTask(), 300000 ,300000 );
                    playtrace.scheduleAtFixedRate(new TimeLineTask(), 1000, 1000);
                    playtraceflag=true;
                }
            }

            @Override
            public void onPause() {
                // Only posts the stop event; the timers stay scheduled until a path that cancels
                // playtrace runs.
                RxBus.getInstance().post(new StopTraceEvent(courseid, currentccid, currentpath, 0, mVideoView.getCurrentPositionWhenPlaying(), "onPause in Listener"));
            }

            @Override
            public void onComplete() {
                RxBus.getInstance().post(new StopTraceEvent(courseid, currentccid, currentpath, 0, mVideoView.getCurrentPositionWhenPlaying(), "onComplete "));
                // In normal mode the next video starts at once. In fullscreen (full not 0) it
                // starts after one second and fullscreen is entered again one more second later,
                // inside playnextVideo. Three seconds after completion the course detail is
                // fetched again so page 0 shows the new progress.
                if(MyJZVideoPlayerStandard.full==0)
                    playnextVideo(false);
                else
                {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playnextVideo(true);
                        }
                    }, 1000);
                }
                ToastUtils.showToast("正在刷新课程信息...");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RefreshData();
                    }
                }, 3000);
            }
            // Moves within the chapter first, then to the next chapter. For a chapter with three
            // media and mediaindex 1, circleindex is 2 and below size 3, so index 2 plays; at
            // mediaindex 2 circleindex is 3, so the first media of the next chapter plays; with no
            // next chapter the course is reported done and loadExam checks for the exam prompt.
            private void playnextVideo(boolean fullscreen){
                int circleindex = mediaindex+1;
                int size = medialist.get(currentccid).size();
                if(circleindex<size)
                {
                    //下一个播放
                    mediaindex++;
                    currentpath = medialist.get(currentccid).get(mediaindex);
                    // Maps the new URL back to its chapter through getccid(String).
                    currentccid=getccid(currentpath);
                    Log.d("PLAY_COURSE", "继续播放当前章节" + currentpath);
                    LinkedHashMap map = new LinkedHashMap();
                    String videopath;
                    // URLs from buildMediaList are already full; the prefix is added only to a
                    // relative path.
                    if ((currentpath.startsWith("http://")) || (currentpath.startsWith("HTTP://")) || (currentpath.startsWith("https://")) || (currentpath.startsWith("HTTPS://"))) {
                        map.put("高清", currentpath);
                        videopath = currentpath;
                    } else {
                        map.put("高清", "http://www.learning.example/resources/" + currentpath);
                        videopath="http://www.learning.example/resources/" + currentpath;
                    }
                    Boolean showthumb = false;
                    Map cc = new HashMap();
                    // Unlike the other set-up paths, this passes the URL string itself rather than
                    // the quality map array.
                    mVideoView.setUp(videopath, 0, 0, coursename);
                    mVideoView.startVideo();
                    if(fullscreen) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Clicking the fullscreen button one second after start puts the
                                // new video back into fullscreen.
                                mVideoView.fullscreenButton.callOnClick();
                            }
                        }, 1000);
                    }
                }
                else
                {
                    //章节内已播放完毕

                    String nextccid=nextcheap(currentccid);
                    // A null result means the current chapter is the last one in chapterlist.
                    if(nextcheap(currentccid)!=null) {
                        //章节切换下一张节
                        nextccid=nextcheap(currentccid);
                        if(nextccid!=null)
                        {
                            // Releases the finished video before the player is set up for the new
                            // chapter.
                            MyJZVideoPlayerStandard.releaseAllVideos();
                            mediaindex = 0;
                            currentccid = nextccid;
                            currentpath = medialist.get(currentccid).get(mediaindex);
                            Log.d("PLAY_COURSE", "跳转下一章节播放当前章节 ID:"+currentccid+"播放路径"+currentpath);

                            LinkedHashMap map = new LinkedHashMap();
                            String videopath;
                            if ((currentpath.startsWith("http://")) || (currentpath.startsWith("HTTP://")) || (currentpath.startsWith("https://")) || (currentpath.startsWith("HTTPS://"))) {
                                map.put("高清", currentpath);
                                videopath = currentpath;
                            } else {
                                map.put("高清", "http://www.learning.example/resources/" + currentpath);
                                videopath="http://www.learning.example/resources/" + currentpath;
                            }
                            Boolean showthumb = false;
                            Map cc = new HashMap();
                            mVideoView.setUp(videopath, 0, 0,  coursename);
                            mVideoView.startVideo();
                            if(fullscreen) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mVideoView.fullscreenButton.callOnClick();
                                    }
                                }, 1000);
                            }
                        }
                    }
                    else
                    {
                        ToastUtils.showToast("课程播放完成");
                        loadExam();
                    }
                }
            }

        });
        initTopBar();
        loadData();
        return root;
    }

    /**
     * Requests the same course detail as loadData, only to decide whether to show the completion
     * dialog. The request JSON is wrapped by JWTUtil.createJWT and sent under "requestvalue".
     */
    private void loadExam() {
        Map<String,String> tagmap= new HashMap<>();
        JSONObject tag = new JSONObject();
        tag.put("appcustomeruuid", AppClient.APPUUID);
        tag.put("cid", courseid);
        tag.put("a_t",1);
        tag.put("oorganid",AppClient.OORGANID);
        tagmap.put("requestvalue",JWTUtil.createJWT(AppClient.UID,tag.toJSONString(),10*60*1000,null));

        mCompositeSubscription.add( AppClient.getApiService().getCourseDetail(tagmap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<CourseDetail>() {
                    @Override
                    protected void onSuccess(CourseDetail data) {
                        Log.d("调试问题 loadExam",data.toString());
                        noticeComplete(data);
                    }
                    private void noticeComplete(CourseDetail coursedetail)
                    {
                        // Only type 1 courses qualify. Each chapter's percent is parsed as an int,
                        // so a non-integer value throws NumberFormatException. With four chapters
                        // at 100, 100, 80 and 100 the count is 3, not 4, and no dialog appears; a
                        // course with no chapters gives 0 equal to 0 and does show it.
                        if(coursedetail.getType()==1)
                        {
                            int chapercount=0;
                            for(CourseChapter courseChapter : coursedetail.getChaper())
                            {
                                if(Integer.parseInt(courseChapter.getPercent())>=100)
                                    chapercount++;
                            }
                            if(chapercount==coursedetail.getChaper().size())
                            {
                                new QMUIDialog.MessageDialogBuilder(getActivity())
                                        .setTitle("系统提示")
                                        .setMessage("您的必修课程已经学习完成，请参加考试获取学时。")
                                        .addAction("知道了", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .addAction("去考试", new QMUIDialogAction.ActionListener() {
                                                    @Override
                                                    public void onClick(QMUIDialog dialog, int index) {
                                                        dialog.dismiss();
                                                        // The exam action opens the user's exam list.
                                                        BaseFragment fragment = MyExamFragment.newInstance();
                                                        startFragment(fragment);
                                                    }
                                                }
                                        )
                                        .show();
                            }
                        }

                    }

                }));
    }
    /**
     * Returns the live list, not a copy, so callers see later reordering by reindexSong.
     */
    public List<Song> fetchSongs() {
        return songs;
    }
    /**
     * Returns the chapter after currentccid, or null after the last. For [a, b, c], b gives c and
     * c gives null; an id not in the list gives indexOf -1, so index 0, the first chapter, comes
     * back.
     */
    private String nextcheap(String currentccid) {
        //根据当前章节ID获得下一章节ID
        int currentindex = chapterlist.indexOf(currentccid);
        if(currentindex+1 < chapterlist.size())
        {
            return chapterlist.get(currentindex+1);
        }
        else
        {
            return null;
        }

    }

    /**
     * Bridges the controller's buttons to the bound service; each method returns without effect
     * while no service is bound.
     */
    class MyPlayerListener implements OutPlayerController.OutPlayerControllerListener {

        @Override
        public void play() {
            if (mPlayService == null) {
                return;
            }
            if (mPlayService.isPlaying()) {
                mPlayService.pause();
            } else if (mPlayService.isPaused()) {
                mPlayService.play();
                lastProgress = 0;
            } else if (lastProgress != 0) {   //中途播放没play() 跳转播放会归0
                int pos = (int) ((float) mPlayService.getSong().getDuration() * lastProgress / audioplayer.getProgressMax());
                mPlayService.seekTo(pos);
                lastProgress = 0;
            } else {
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

        @Override
        public void gotoseek(int progress) {
            if (mPlayService != null) {
                mPlayService.seekTo(progress);
            }

        }
    }


    /**
     * The first instance binds the service; a later instance that finds the static service still
     * running shows the controller, marks it playing, starts progress polling and fills in the
     * song without binding again.
     */
    void initPlayerController() {

        audioplayer.setPlayerListener(new MyPlayerListener());

        if (mPlayService == null) {
            getContext().bindService(new Intent(getContext(), PlayService.class), mConnection, Context.BIND_AUTO_CREATE);
        } else if (mPlayService != null && mPlayService.isRunstatus()) {
            audioplayer.setVisibility(View.VISIBLE);
            audioplayer.setPlaying(true);
            mHandler.post(progressCallback);
            setControllerInfo(mPlayService.getSong());
        }
    }

    /**
     * The success handler first reads the publication string and resume point, builds the media
     * lists and covers, then builds the five pages, sets the adapter and tabs, sets up the first
     * video and fetches the chapter voices; loading is dismissed at the end or on error or
     * failure.
     */
    private void loadData() {
        Map<String,String> tagmap= new HashMap<>();
        JSONObject tag = new JSONObject();
        tag.put("appcustomeruuid", AppClient.APPUUID);
        tag.put("cid", courseid);
        tag.put("a_t",1);
        tag.put("oorganid",AppClient.OORGANID);
        tagmap.put("requestvalue",JWTUtil.createJWT(AppClient.UID,tag.toJSONString(),10*60*1000,null));

        mCompositeSubscription.add( AppClient.getApiService().getCourseDetail(tagmap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<CourseDetail>() {
                    @Override
                    protected void onSuccess(CourseDetail data) {
                        Log.d("调试问题 loadData",data.toString());
                        if(data.getPubdata()!=null)
                        {

                            if (!data.getPubdata().startsWith("2019"))
                                showaudio=false;
                        }
                        cs=data.getCourseSchedule();
                        // Must run before initvideoplay and getSongs, which both read medialist,
                        // chapterlist and currentccid.
                        buildMediaList(data);


                        courseimg="http://www.learning.example/resources/" + data.getImgurl();
                        Picasso.get().load("http://www.learning.example/resources/" + data.getImgurl()).into(mVideoView.thumbImageView);
                        coursetype=data.getType();
                        coursename = data.getName();
                        // This one Bundle object is handed to SubCourseFragment,
                        // CourseChaperFragment and CoursewareFragment alike.
                        Bundle bundle = new Bundle();
                        noticeComplete(data);
                        bundle.putString("subcourse",JSONArray.toJSONString(data.getChaper()));
                        bundle.putString("cid",courseid);
                        bundle.putBoolean("show",showaudio);
                        //传递当前播放
                        if(mPlayService!=null) {
                            // "playing" is put only when a service exists; otherwise the key is
                            // absent.
                            if (mPlayService.isRunstatus()){
                                bundle.putBoolean("playing",true);
                            }
                            else
                                bundle.putBoolean("playing",false);
                        }
                        bundle.putString("title",data.getName());

                        bundle.putString("xxrs",String.valueOf(data.getLearncount()));
                        bundle.putString("xs", DateTimeUtils.formattime(data.getLearntime()));

                        // Missing total and score values become 0 for both bundles.
                        if(data.getTotalscore()==null)
                            bundle.putDouble("xf",0);
                        else
                        bundle.putDouble("xf",data.getTotalscore());
                        if(data.getScore()==null)
                            bundle.putFloat("pf",0F);
                        else
                        bundle.putFloat("pf",data.getScore());
                        // Page 0; later code casts mPageList.get(0) to SubCourseFragment.
                        mPageList.add(SubCourseFragment.newInstance(bundle));
                        //简介
                        Bundle summaryBundle = new Bundle();
                        summaryBundle.putString("title",data.getName());
                        summaryBundle.putString("summary",data.getSummary());
                        summaryBundle.putString("teacher",data.getTeacher());
                        summaryBundle.putString("xxrs",String.valueOf(data.getLearncount()));
                        summaryBundle.putString("xs", DateTimeUtils.formattime(data.getLearntime()));

                        if(data.getTotalscore()==null)
                            summaryBundle.putDouble("xf",0);
                        else summaryBundle.putDouble("xf",data.getTotalscore());
                        if(data.getScore()==null)
                            summaryBundle.putFloat("pf",0F);
                        else
                        summaryBundle.putFloat("pf",data.getScore());
                        summaryBundle.putString("id",courseid);
                        mPageList.add(CourseSummaryFragment.newInstance(summaryBundle));

                        mPageList.add(CourseChaperFragment.newInstance(bundle));

                        mPageList.add(CoursewareFragment.newInstance(bundle));

                        Bundle notesBundle = new Bundle();
                        notesBundle.putString("courseid",courseid);

                        mPageList.add(LearningNotesFragment.newInstance(notesBundle));


                        // The adapter is set only after all five pages are in mPageList, because
                        // hydrate indexes that list.
                        mContentViewPager.setAdapter(pagerAdapter);

                        mTabSegment.setHasIndicator(true);
                        mTabSegment.setupWithViewPager(mContentViewPager);
                        mTabSegment.setMode(QMUITabSegment.MODE_FIXED);

                        // Video set-up needs medialist; getSongs needs medialist and ccnames to
                        // match voices to chapters.
                        initvideoplay();
                        getSongs();
                        // Three seconds later page 0 is marked as listening when audio from an
                        // earlier screen is still playing.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mPlayService != null && mPlayService.isPlaying()) {
                                    SubCourseFragment fragment = (SubCourseFragment)mPageList.get(0);
                                    if(fragment !=null)
                                    {
                                        fragment.updatelisten(true);
                                    }
                                }
                            }
                        }, 3000);
                        loading.dismiss();
                    }
                    // Same completion check as in loadExam: shown for type 1 courses whose every
                    // chapter parses to at least 100 percent.
                    private void noticeComplete(CourseDetail coursedetail)
                    {
                        if(coursedetail.getType()==1)
                        {
                            int chapercount=0;
                            for(CourseChapter courseChapter : coursedetail.getChaper())
                            {
                                if(Integer.parseInt(courseChapter.getPercent())>=100)
                                    chapercount++;
                            }
                            if(chapercount==coursedetail.getChaper().size())
                            {
                                new QMUIDialog.MessageDialogBuilder(getActivity())
                                        .setTitle("系统提示")
                                        .setMessage("您的必修课程已经学习完成，请参加考试获取学时。")
                                        .addAction("知道了", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .addAction("去考试", new QMUIDialogAction.ActionListener() {
                                                    @Override
                                                    public void onClick(QMUIDialog dialog, int index) {
                                                        dialog.dismiss();
                                                        BaseFragment fragment = MyExamFragment.newInstance();
                                                        startFragment(fragment);
                                                    }
                                                }
                                        )
                                        .show();
                            }
                        }

                    }
                    @Override
                    protected void onError() {
                        super.onError();
                        Log.d("ERROR","定位严重错误。");
                        loading.dismiss();
                    }

                    @Override
                    protected void onFailure(ResultResponse response) {
                        super.onFailure(response);
                        loading.dismiss();
                    }
                }));
    }

    /**
     * Maps every chapter to its media URLs and records chapter order and names. A chapter with no
     * media path is left out, so it is neither started, nor moved to, nor picked. Defaults the
     * current chapter to the first one; it stays null for a course with no such chapters.
     */
    private void buildMediaList(CourseDetail data)
    {
        // Each media path takes one of three forms: a path not starting with "http" or "HTTP"
        // passes through Utils.wrap and gets the resources base prefix; a full http or https URL
        // is kept; a path that starts with "http" without a scheme, such as "httpdocs/a.mp4", gets
        // the base prefix and a slash plus the wrapped path.
        for(CourseChapter courseChapter : data.getChaper())
        {
            List<String> medias = new ArrayList<>();
            for(CourseMedia cm : courseChapter.getCourseMedia()) {
                if(cm.getMediapath()==null)
                {
                    System.out.println("ok");
                    continue;
                }
                if (((!cm.getMediapath().startsWith("http"))&&(!cm.getMediapath().startsWith("HTTP")))) {
                    medias.add("http://www.learning.example/resources" + Utils.wrap(cm.getMediapath()));
                } else if ((cm.getMediapath().startsWith("http://")) || (cm.getMediapath().startsWith("HTTP://")) || (cm.getMediapath().startsWith("https://")) || (cm.getMediapath().startsWith("HTTPS://"))) {
                    medias.add(cm.getMediapath());
                } else {
                    medias.add("http://www.learning.example/resources/" + Utils.wrap(cm.getMediapath()));
                }
            }
            // A chapter left with no media is skipped before it is recorded in ccnames,
            // chapterlist or medialist.
            if(medias.isEmpty())
                continue;
            ccnames.put(courseChapter.getId(),courseChapter.getName());
            chapterlist.add(courseChapter.getId());
            medialist.put(courseChapter.getId(),medias);
        }
        if(chapterlist.size()>0)
        {
            currentccid=chapterlist.get(0);
        }
    }
    /**
     * Takes the first media of currentccid as the default path; when no chapter has media,
     * currentpath stays null and the screen shows an error toast and pops back. A valid server
     * resume point then replaces the default, and either way the player gets a single-quality map
     * through the IJK media interface.
     */
    private void initvideoplay() {
        //查找当前播放课程章节
        if(medialist==null)
        {
            ToastUtils.showToast("课程初始化失败，请联系管理员");
            popBackStack();
            return;
        }
        if(medialist.containsKey(currentccid))
        {
            currentpath=medialist.get(currentccid).get(mediaindex);
        }
        if(currentpath==null)
        {
            ToastUtils.showToast("课程信息错误，请联系管理员");
            popBackStack();
            return;
        }
        // The player's set-up array is {quality label to URL map, showthumb, extra map}; the map
        // holds a single entry here.
        LinkedHashMap map = new LinkedHashMap();
        // A server path that is missing or not in medialist is no resume point: the default stays.
        if(cs!=null&&getccid(cs.getCatalogname())==null)
            cs=null;
        if(cs!=null)
        {
            // The server path replaces the default.
            currentpath = cs.getCatalogname(); //当前课程路径
            currentccid=getccid(currentpath);

            if ((currentpath.startsWith("http://")) || (currentpath.startsWith("HTTP://")) || (currentpath.startsWith("https://")) || (currentpath.startsWith("HTTPS://"))) {
                map.put("高清", currentpath);
            } else {
                map.put("高清", "http://www.learning.example/resources/" + currentpath);
            }
            Boolean showthumb = false;
            Map cc = new HashMap();
           Object[] datas={map, showthumb, cc};
            // Selects the IJK player media interface before set-up.
            MyJZVideoPlayerStandard.setMediaInterface(new JZMediaIjkplayer());
            mVideoView.setUp(datas, 0, 0, coursename);
            if(cs.getSchedule()!=null)
            mVideoView.seekToInAdvance=cs.getSchedule();
        }
        else
        {
            if ((currentpath.startsWith("http://")) || (currentpath.startsWith("HTTP://")) || (currentpath.startsWith("https://")) || (currentpath.startsWith("HTTPS://"))) {
                map.put("高清", currentpath);
            } else {
                map.put("高清", "http://www.learning.example/resources/" + currentpath);
            }
            Boolean showthumb = false;
            Map cc = new HashMap();
            Object[] datas={map, showthumb, cc};
            MyJZVideoPlayerStandard.setMediaInterface(new JZMediaIjkplayer());
            mVideoView.setUp(datas, 0, 0, coursename);
            if(cs!=null)
            mVideoView.seekToInAdvance=cs.getSchedule();

        }

    }
    /**
     * Linear search over every chapter's list with exact string equality; null in gives null out,
     * and a URL found nowhere gives null. When a URL sits in two chapters, the first key in
     * HashMap order wins.
     */
    private String getccid(String catalogname) {
        if(catalogname==null)
            return catalogname;
        for(String key : medialist.keySet())
        {
            for(String value : medialist.get(key))
            {
                if(value.equals(catalogname))
                {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Callers must put "cid" and "ztb" in the bundle; onCreateView reads both.
     */
    public static BaseFragment newInstance(Bundle bundle) {
        LearnCourseFragment fragment = new LearnCourseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The overflow button opens the course menu. The back button stores the video position in
     * LocalDB, releases the player, posts the stop, cancels the timers and leaves the screen.
     */
    private void initTopBar() {
        mTopBar.addRightImageButton(R.mipmap.icon_topbar_overflow, R.id.topbar_right_change_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBottomSheetList();
                    }
                }
        );
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentPosition is normally kept fresh by TimeLineTask; when it is still 0 the
                // live player position is read.
                if(currentPosition==0)
                    currentPosition=mVideoView.getCurrentPositionWhenPlaying();
                if(currentPosition>0)
                {
                    LocalDB.saveOrUpdatePlayProgress(currentccid,currentPosition);
                }
                MyJZVideoPlayerStandard.releaseAllVideos();
                ispause = true;
                RxBus.getInstance().post(new StopTraceEvent(courseid, currentccid, currentpath, 0, currentPosition, "on backclick"));
                if(playtrace!=null)
                {
                    playtrace.cancel();
                    playtrace=null;
                    playtraceflag=false;
                }
                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * The sheet holds one item, so taps arrive with position 0. Case 0 checks the local SQLite
     * store for an existing rating of this course; when there is none it opens the rating page,
     * and the database is closed before the branch is taken.
     */
    private void showBottomSheetList() {
        new QMUIBottomSheet.BottomListSheetBuilder(getActivity())
                .addItem("课程评分")
                .setOnSheetItemClickListener(new QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener() {
                    @Override
                    public void onClick(QMUIBottomSheet dialog, View itemView, int position, String itemTag) {
                        dialog.dismiss();
                   switch (position)
                      {
                            case 0:
                            {
                                SQLiteDB db = new SQLiteDB(getContext());
                                int count = db.isScore(courseid);
                                db.close();
                                if (count>0) {
                                    ToastUtils.showToast("课程您已经评分.");
                                }
                                else
                                {
                                    startFragment(CourseScoreFragment.newInstance(courseid));
                                }
                                break;
                            }
                            case 1:
                                if(coursetype==1)
                            {
                                Map<String,String> tagmap= new HashMap<>();
                                JSONObject tag = new JSONObject();
                                tag.put("courseID", courseid);
                                tag.put("appcustomeruuid", AppClient.APPUUID);
                                tagmap.put("requestvalue",JWTUtil.createJWT(AppClient.UID,tag.toJSONString(),10*60*1000,null));
                                mCompositeSubscription.add( AppClient.getApiService().courseExamInfo(tagmap)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new SubscriberCallBack<com.alibaba.fastjson.JSONObject>() {
                                            @Override
                                            protected void onSuccess(com.alibaba.fastjson.JSONObject data) {
                                                Log.d("调试问题 courseExamInfo",data.toString());
                                                if(data.containsKey("table"))
                                                {
                                                    com.alibaba.fastjson.JSONObject table = data.getJSONObject("table");

                                                    Map<String,String> tagmap= new HashMap<>();
                                                    JSONObject tag = new JSONObject();
                                                    tag.put("courseID", courseid);
                                                    tag.put("appcustomeruuid", AppClient.APPUUID);
                                                    tagmap.put("requestvalue",JWTUtil.createJWT(AppClient.UID,tag.toJSONString(),10*60*1000,null));
                                                    mCompositeSubscription.add( AppClient.getApiService().courseExamInfo(tagmap)
                                                            .subscribeOn(Schedulers.io())
                                                            .observeOn(AndroidSchedulers.mainThread())
                                                            .subscribe(new SubscriberCallBack<com.alibaba.fastjson.JSONObject>() {
                                                                @Override
                                                                protected void onSuccess(com.alibaba.fastjson.JSONObject data) {
                                                                    Log.d("调试问题 courseExamInfo2",data.toString());
                                                                    if(data.containsKey("table"))
                                                                    {
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putString("courseid",courseid);
                                                                            if(data.getJSONObject("table").containsKey("TestName"))
                                                                            {
                                                                                bundle.putString("name", data.getJSONObject("table").getString("TestName"));
                                                                            }
                                                                            if(data.getJSONObject("table").containsKey("TimeLimit"))
                                                                            {
                                                                                bundle.putString("len", data.getJSONObject("table").getString("TimeLimit"));
                                                                        }
                                                                            BaseFragment fragment = ExamAnswerFragment.newInstance(bundle);
                                                                            startFragment(fragment);
                                                                    }


                                                                }
                                                            }));
                                                }
                                            }
                                        }));
                            }
                            else
                                ToastUtils.showToast("选修课不需要考试");
                                break;
                      }
                    }
                })
                .build()
                .show();

    }


    /**
     * Jumps to a time inside a media file. When the current URL contains catalogname past index 0,
     * the time is turned into seconds by DateTimeUtils.tosecond and then into milliseconds: a live
     * player seeks directly, a stopped one starts with seekToInAdvance. The chapter's list is then
     * scanned for a URL that contains the time string.
     */
    public void gotoplay(String catalogname,String time) {
        if(time == null || time.equals("") || catalogname==null)
        {
            ToastUtils.showToast("课程章节信息不全");
            return;
        }
        if(currentpath!=null)
        {
            // A match at index 0 is not counted, which needs the URL to carry the name after its
            // scheme and host.
            int start = currentpath.indexOf(catalogname);
            if(start>0)
            {
                //同一个课件 直接seek
                if(mVideoView.isCurrentPlay())
                {
                    long seek = DateTimeUtils.tosecond(time)*1000L;
                    JZMediaManager.seekTo(seek);
                }
                else
                {
                    mVideoView.seekToInAdvance=(long)DateTimeUtils.tosecond(time)*1000;
                    mVideoView.startVideo();
                }
            }
        }
        // Gets null when currentccid has no entry in medialist.
        List<String> playlist = medialist.get(currentccid);
        for(String file : playlist)
        {
                int matchindex = file.indexOf(time);
                if(matchindex>0)
                {
                    MyJZVideoPlayerStandard.releaseAllVideos();
                    currentpath = file;
                    LinkedHashMap map = new LinkedHashMap();
                    if ((currentpath.startsWith("http://")) || (currentpath.startsWith("HTTP://"))  || (currentpath.startsWith("https://")) || (currentpath.startsWith("HTTPS://")))
                    {
                        map.put("高清", currentpath);
                    }
                    else
                        {
                        map.put("高清", "http://www.learning.example/resources/" + currentpath);
                    }

                    Boolean showthumb = false;
                    Map cc = new HashMap();
                    Object[] datas={map, showthumb, cc};
                    mVideoView.setUp(datas, 0, 0, coursename);
                    mVideoView.startVideo();
                    break;
                }
        }
    }

    /**
     * Registers six bus handlers, all kept in mpaycs. Only the StartPlayingEvent handler is moved
     * to the main thread; the others run on the thread that posts.
     */
    void registerEvents() {

        // A tracing failure stops the video when it is shown and pauses audio, then explains why
        // study time cannot be recorded.
        Subscription subscription = RxBus.getInstance().toObservable(TraceErrorEvent.class)
                .subscribe(new Action1<TraceErrorEvent>() {
                    @Override
                    public void call(TraceErrorEvent event) {
                        if(mVideoView.getVisibility()==View.VISIBLE)
                            MyJZVideoPlayerStandard.releaseAllVideos();
                        if(audioplayer.isPlaying()&&mPlayService!=null)
                            mPlayService.pause();

                        new QMUIDialog.MessageDialogBuilder(getActivity())
                                .setTitle("系统提示")
                                .setMessage("无法进行学习计时，可能原因：\r\n" +
                                        " 1.上次播放的课程未正常结束，请等待5分钟。\n" +
                                        " 2.电脑端正在看课，请先关闭电脑端看课页面。\n" +
                                        " 3、更新进度可能有延迟，请稍后继续播放。")

                                .addAction("确认", new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

        addSubscribe(subscription);

        // Shows the audio controller and starts the playlist. With no bound service it binds with
        // playOnceBind set, using the application context when the fragment is detached;
        // onServiceConnected then plays the songs field and currentccid, not this event's list.
        subscription = RxBus.getInstance().toObservable(PlaylistCreatedEvent.class)
                .subscribe(new Action1<PlaylistCreatedEvent>() {
                    @Override
                    public void call(PlaylistCreatedEvent event) {
                        //播放底部按钮 原本隐藏

                        if(audioplayer.getVisibility()!=View.VISIBLE)
                        {
                            audioplayer.setVisibility(View.VISIBLE);
                        }



                        List<Song> songlist = event.getSong();
                        // Kept for the deferred start in onServiceConnected.
                        position=event.getIndex();
                        if (mPlayService == null) {
                            playOnceBind = true;
                            if (getContext() == null) {
                                AhgbjyApplication.getContext().bindService(new Intent(AhgbjyApplication.getContext(), PlayService.class), mConnection, Context.BIND_AUTO_CREATE);
                            } else {
                                getContext().bindService(new Intent(getContext(), PlayService.class), mConnection, Context.BIND_AUTO_CREATE);
                            }
                        } else {
                            mPlayService.play(songlist,event.getCcid(), position);
                            mPlayService.setCourseid(courseid);
                            audioplayer.setPlaying(true);
                        }
                        // Run status is set only when the service is already bound at this point.
                        if (mPlayService != null)
                            mPlayService.setRunstatus(true);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

        addSubscribe(subscription);
        // Repositions the playlist loaded in the service to another chapter and position; it needs
        // a bound service.
        subscription = RxBus.getInstance().toObservable(PlaylistDeletedEvent.class)
                .subscribe(new Action1<PlaylistDeletedEvent>() {
                    @Override
                    public void call(PlaylistDeletedEvent event) {
                        currentccid=event.getCcid();
                        mPlayService.playccid(currentccid,event.getPos());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

        addSubscribe(subscription);

        // Moves the chapter highlight on page 0 to the chapter of the service's current Song.
        subscription = RxBus.getInstance().toObservable(PlayingMusicUpdateEvent.class)
                .subscribe(new Action1<PlayingMusicUpdateEvent>() {
                    @Override
                    public void call(PlayingMusicUpdateEvent event) {
                        //更新章节列表的播放样式
                        SubCourseFragment fragment = (SubCourseFragment) mPageList.get(0);
                        if(fragment !=null)
                        {
                            fragment.updateStyle(mPlayService.getSong().getCcid());
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

        addSubscribe(subscription);

        // When audio starts, a playing video is released, its timers cancelled and its stop
        // posted, so only one medium is traced; then the controller shows the song and progress
        // polling begins.
        subscription = RxBus.getInstance().toObservable(StartPlayingEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<StartPlayingEvent>() {
                    @Override
                    public void call(StartPlayingEvent event) {

                        if(audioplayer.getVisibility()!=View.VISIBLE)
                        {
                            audioplayer.setVisibility(View.VISIBLE);
                        }


                        if (loading != null) {
                            loading.dismiss();
                        }
                        if(mVideoView.isCurrentPlay()){
                            MyJZVideoPlayerStandard.releaseAllVideos();
                            if(playtrace!=null)
                            {
                                playtrace.cancel();
                                playtrace=null;
                                playtraceflag=false;
                            }
                            RxBus.getInstance().post(new StopTraceEvent(courseid, currentccid, currentpath, 0, mVideoView.getCurrentPositionWhenPlaying(), "StartPlayingEvent"));
                        }
                        // Reads the service's current song, so the service must be bound by the
                        // time this event arrives.
                        setControllerInfo(mPlayService.getSong());
                        mHandler.post(progressCallback);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

        addSubscribe(subscription);
        // Pauses audio, clears the service's run status and stops progress polling; needs a bound
        // service.
        subscription = RxBus.getInstance().toObservable(PausePlayingEvent.class)
                .subscribe(new Action1<PausePlayingEvent>() {
                    @Override
                    public void call(PausePlayingEvent event) {
                        mPlayService.pause();
                        audioplayer.setPlaying(false);
                        mPlayService.setRunstatus(false);
                        mHandler.removeCallbacks(progressCallback);

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

        addSubscribe(subscription);
    }
    /**
     * Fills the controller from a Song; its play state comes from the service, which must be
     * bound.
     */
    private void setControllerInfo(Song song) {

        audioplayer.setSongName(song.getTitle());
        audioplayer.setSinger(song.getArtist());
        audioplayer.setPlaying(mPlayService.isPlaying());
    }
    /**
     * Takes the service from its PlayerBinder and calls setIswk(0). A pending playlist starts at
     * once; otherwise the songs loaded so far are set at index 0 without playing and the progress
     * label is reset.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PlayService.PlayerBinder binder = (PlayService.PlayerBinder) service;
            mPlayService = binder.getPlayService();
            mPlayService.setIswk(0);
            isBinded = true;
            if (playOnceBind) {
                playOnceBind = false;
                mPlayService.play(songs,currentccid, position);
                mPlayService.setCourseid(courseid);
                setControllerInfo(mPlayService.getSong());
            } else if (songs != null && songs.size() > 0) {
                mPlayService.setSong(songs, 0);
                audioplayer.setPlayProgress(lastProgress, "00:00");
                setControllerInfo(mPlayService.getSong());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the static reference, so all handlers that check for null treat audio as
            // unavailable.
            mPlayService = null;
        }
    };
    /**
     * Runs every 1000 ms while audio plays; it stops rescheduling itself once the service is gone
     * or paused, or after an exception. With progress max 1000 and a progress fraction of 0.25 the
     * bar gets 250, and a 200000 ms duration shows 50000 ms as elapsed.
     */
    private Runnable progressCallback = new Runnable() {
        @Override
        public void run() {
            if (mPlayService != null && mPlayService.isPlaying()) {
                try
                {
                        int percent = (int) (audioplayer.getProgressMax() * mPlayService.getProgressPercent());
                        audioplayer.setPlayProgress(percent, JZUtils.stringForTime((long) (mPlayService.getDuration() * mPlayService.getProgressPercent())));
                        audioplayer.setTotalTime(JZUtils.stringForTime(mPlayService.getDuration()));
                        mHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Orders the songs by the chapter order on page 0. Songs whose chapter is not in that list are
     * dropped, and songs of one chapter keep their order. For chapter order [b, a] and songs a1,
     * b1, a2 the result is b1, a1, a2.
     */
    private void reindexSong(List<Song> songs)
    {
        SubCourseFragment fragment = (SubCourseFragment) mPageList.get(0);
        if(fragment !=null)
        {
            List<String> chapterindex = fragment.getitemindex();
            List<Song> sortedsong = new ArrayList<>();
            //排序规则 按menu
            for(String ccid : chapterindex)
            {
                for(Song song : songs)  {
                    if(song.getCcid().equals(ccid))
                    {
                        sortedsong.add(song);
                    }
                }
            }
            this.songs=sortedsong;
        }
    }

    /*
    视频切换音频播放
    判断当前是否播放视频
    1、视频正在播放，取得当前播放位置，关闭当前视频，
    启动播放列表
     */
   public void switchaudio(boolean toaudio)
    {
        // To audio: a playing video gives up its position, is released and stops tracing, and the
        // reordered songs are posted with that position so the audio service starts from it; with
        // no video playing page 0 starts its own audio. Then the cover image replaces the video
        // and the controller is shown.
        if(toaudio)
        {
            ToastUtils.showToast("进入听课模式");
            if(mVideoView.isCurrentPlay())
            {

                if(loading!=null) {
                    loading.show();
                }
                long currentpos=mVideoView.getCurrentPositionWhenPlaying();
                //收尾
                MyJZVideoPlayerStandard.releaseAllVideos();
                if(playtrace!=null)
                {
                    playtrace.cancel();
                    playtrace=null;
                    playtraceflag=false;
                }
                RxBus.getInstance().post(new StopTraceEvent(courseid, currentccid, currentpath, 0, currentpos, "switchaudio"));
                //按章节顺序重新排序
                reindexSong(songs);
                // The position reaches PlayService.play as its last argument through the
                // PlaylistCreatedEvent handler or onServiceConnected.
                RxBus.getInstance().post(new PlaylistCreatedEvent(songs,currentccid,currentpos));
            }
            else
            {
                SubCourseFragment fragment = (SubCourseFragment) mPageList.get(0);
                if(fragment !=null)
                {
                    fragment.autoplaycourse();
                }
            }
            mVideoView.setVisibility(View.GONE);
            audioimg.setVisibility(View.VISIBLE);
            Picasso.get().load(courseimg).into(audioimg);
            audioplayer.setVisibility(View.VISIBLE);
        }
        else
        {

            // To video: when audio plays its position is read and audio is paused through the bus,
            // then the first media of the current chapter restarts and seeks to that position.
            long pos=0;
            if(audioplayer.isPlaying())
            {
                pos=mPlayService.getposition();
                RxBus.getInstance().post(new PausePlayingEvent());
            }
            mVideoView.setVisibility(View.VISIBLE);
            audioimg.setVisibility(View.GONE);
            audioplayer.setVisibility(View.GONE);
            RxBus.getInstance().post(new StopTraceEvent(courseid, currentccid, currentpath, 0, mVideoView.getCurrentPositionWhenPlaying(), "switchaudio"));
            //currentccid全局保持不变
            MyJZVideoPlayerStandard.releaseAllVideos();
            mediaindex = 0;
            currentpath = medialist.get(currentccid).get(mediaindex);

            LinkedHashMap map = new LinkedHashMap();
            if ((currentpath.startsWith("http://")) || (currentpath.startsWith("HTTP://")) || (currentpath.startsWith("https://")) || (currentpath.startsWith("HTTPS://"))) {
                map.put("高清", currentpath);
            } else {
                map.put("高清", "http://www.learning.example/resources/" + currentpath);
            }
            Boolean showthumb = false;
            Map cc = new HashMap();
            Object[] datas={map, showthumb, cc};
            mVideoView.setUp(datas, 0, 0, coursename);
            mVideoView.seekToInAdvance=pos;
            mVideoView.startVideo();
        }

    }

    public String getCoursename() {
        return coursename;
    }

    /**
     * Builds one Song per chapter voice entry that belongs to a chapter in medialist. Each Song
     * gets the chapter's first video URL, the audio URL from the entry's "url" joined to the https
     * resources base, and the chapter name as title; each added song also enables the listen
     * button on page 0.
     */
    private void getSongs()
    {
        Map<String,String> tagmap= new HashMap<>();
        JSONObject tag = new JSONObject();
        tag.put("appcustomeruuid", AppClient.APPUUID);
        tag.put("courseid", courseid);
        tag.put("oorganid",AppClient.OORGANID);
        tagmap.put("requestvalue",JWTUtil.createJWT(AppClient.UID,tag.toJSONString(),10*60*1000,null));
        mpaycs.add( AppClient.getApiService().coursechaptervoice(tagmap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONArray>() {

                    @Override
                    protected void onSuccess(JSONArray data) {
                        // A null array ends the handler without building any songs.
                        if(data==null)
                            return;
                        Log.d("调试问题 coursechaptervoice",data.toString());
                        for (int i = 0; i < data.size(); i++) {
                            JSONObject info = data.getJSONObject(i);

                            Song song = new Song();
                            song.setCourseid(courseid);
                            song.setZtb(ztb);
                            // A voice of a chapter that is not in medialist (no media path) is
                            // passed over, as the chapter is.
                            if(!medialist.containsKey(info.getString("courseChapterId")))
                                continue;
                            String media = medialist.get(info.get("courseChapterId")).get(0);
                            if ((media.startsWith("http://")) || (media.startsWith("HTTP://")) || (media.startsWith("https://")) || (media.startsWith("HTTPS://"))) {
                                song.setVideopath(media);
                            } else {
                                song.setVideopath("http://www.learning.example/resources/" + media);
                            }
                            song.setCcid(info.getString("courseChapterId"));
                            song.setPath("https://www.learning.example/resources/"+info.getString("url"));
                            song.setTitle(ccnames.get(info.getString("courseChapterId")));       //根据courseChapterId 返回courseChapterName
                            song.setArtist("课程");
                            song.setAlbum(coursename);
                            songs.add(song);
                            //课程列表按钮可用
                            SubCourseFragment fragment = (SubCourseFragment) mPageList.get(0);
                            if(fragment !=null)
                            {
                                fragment.showlistenbtn(true);
                            }
                        }
                    }

                    @Override
                    protected void onError() {
                        super.onError();
                        Log.d("ERROR","严重错误");
                    }
                }));


    }

    @Override
    public boolean handlerBackPress() {
        audioplayer.isPlaying();
        return stopall();
    }

    /**
     * Switches the study chapter. For video it posts the stop, stores the local progress of the
     * old chapter, then plays the first media of the new chapter from its LocalDB progress. For
     * audio it binds the service if needed and repositions or rebuilds the playlist. Either way
     * the chapter and courseware pages load the chapter and progress is fetched again.
     */
    public void playSubCourse(String ccid,boolean audio) {
        if(!medialist.containsKey(ccid))
        {
            ToastUtils.showToast("课程信息错误，请联系管理员");
            return;
        }
        if(!audio)
        {
            if(ccid.equals(currentccid))
            {
                if(mVideoView.isCurrentPlay())
                {
                    ToastUtils.showToast("正在播放，请不要重复点击");
                    return;
                }
                else
                {
                    mVideoView.startVideo();
                }
            }
            RxBus.getInstance().post(new StopTraceEvent(courseid, currentccid, currentpath, 0, mVideoView.getCurrentPositionWhenPlaying(), "playSubCourse"));
            if(mVideoView.getCurrentPositionWhenPlaying()>0)
            {
                LocalDB.saveOrUpdatePlayProgress(currentccid,mVideoView.getCurrentPositionWhenPlaying());
            }
            MyJZVideoPlayerStandard.releaseAllVideos();
            currentccid = ccid;
            mediaindex = 0;
            currentpath = medialist.get(currentccid).get(mediaindex);

            LinkedHashMap map = new LinkedHashMap();
            if ((currentpath.startsWith("http://")) || (currentpath.startsWith("HTTP://")) || (currentpath.startsWith("https://")) || (currentpath.startsWith("HTTPS://"))) {
                map.put("高清", currentpath);
            } else {
                map.put("高清", "http://www.learning.example/resources/" + currentpath);
            }
            Boolean showthumb = false;
            Map cc = new HashMap();
            Object[] datas={map, showthumb, cc};
            mVideoView.setUp(datas, 0, 0, coursename);
            // Resumes from the position this device stored for the chapter.
            mVideoView.seekToInAdvance=LocalDB.getPlayProgress(currentccid);
            mVideoView.startVideo();
        }
        else
        {
            if(loading!=null)
            loading.show();
            currentccid=ccid;
            if (mPlayService == null) {
            getContext().bindService(new Intent(getContext(), PlayService.class), mConnection, Context.BIND_AUTO_CREATE);
        } else {
                mPlayService.setIswk(0);
        }

            // Same course already loaded in the service: only reposition. Another course, or no
            // service bound yet: build and post a new ordered playlist, which plays once bound.
            if(mPlayService != null && courseid.equals(mPlayService.getCourseid()))
            {
                RxBus.getInstance().post(new PlaylistDeletedEvent(currentccid,LocalDB.getPlayProgress(currentccid)));
            }
            else
            {
                long currentpos = LocalDB.getPlayProgress(currentccid);
                reindexSong(songs);
                RxBus.getInstance().post(new PlaylistCreatedEvent(songs,currentccid,currentpos));
            }

        }
        // Page 2 is cast to CourseChaperFragment without a null check.
        CourseChaperFragment cc = (CourseChaperFragment)  mPageList.get(2);
        cc.loadmenu(currentccid);

            CoursewareFragment coursewareFragment = (CoursewareFragment)  mPageList.get(3);
            if(coursewareFragment!=null)
            {
                coursewareFragment.loadcourseware(currentccid);
            }
        RefreshData();
    }
    /**
     * Last position written by TimeLineTask; the stop paths report it when nonzero instead of
     * reading the player.
     */
    long currentPosition=0;
    /**
     * JZVideoPlayer.backPress returning true means the player handled the press, and playback goes
     * on. Otherwise the video is released, the timers cancelled, the stop posted, and false lets
     * the caller leave the screen.
     */
    public boolean stopall(){
        if(!JZVideoPlayer.backPress())
        {
            if(currentPosition==0)
                currentPosition=mVideoView.getCurrentPositionWhenPlaying();
            MyJZVideoPlayerStandard.releaseAllVideos();
            if(playtrace!=null)
            {
                playtrace.cancel();
                playtraceflag=false;
                playtrace=null;
            }
            RxBus.getInstance().post(new StopTraceEvent(courseid, currentccid, currentpath, 0, currentPosition, "stopall"));
            return false;
        }
        return true;

    }
    /**
     * Unbinds before cleanup so the service keeps no link to this fragment. isdestory ends any
     * checkstop loop, the final stop carries the last known position, and both subscription groups
     * and the progress callback are cleared before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (isBinded) {
            getContext().unbindService(mConnection);
            isBinded = false;
        }
        if(currentPosition==0)
            currentPosition=mVideoView.getCurrentPositionWhenPlaying();
        MyJZVideoPlayerStandard.releaseAllVideos();
        ispause = true;
        isdestory=true;
        RxBus.getInstance().post(new StopTraceEvent(courseid, currentccid, currentpath, 0, currentPosition, "onDestroy"));
        if(playtrace!=null)
        {
            playtrace.cancel();
            playtrace=null;
            playtraceflag=false;
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //网络监听
        NetworkManager.getInstance().unRegisterObserver(this);
        mCompositeSubscription.unsubscribe();
        mpaycs.unsubscribe();
        mHandler.removeCallbacks(progressCallback);
        super.onDestroy();
    }
    /**
     * Set only in onDestroy; checkstop tests it before each poll.
     */
    boolean isdestory=false;
    /**
     * Wi-Fi and mobile types are only logged; losing the network warns that study records may be
     * lost and stops video playback through stopall.
     */
    @NetWork(netType = NetType.AUTO)
    public void network(NetType netType) {
        switch (netType) {
            case WIFI:
                Log.e("network>>>", "wifi");
                break;
            case CMNET:
            case CMWAP:
                Log.e("network>>>", "4G");
                break;
            case NONE:
                Log.e("network>>>", "无网络");
                new QMUIDialog.MessageDialogBuilder(getActivity())
                        .setTitle("系统提示")
                        .setMessage("系统检测到您的网络中断，可能会造成学习记录缺失，请确保网络正常后再继续学习。")
                        .addAction("确认", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                stopall();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the Timer thread, not the main thread; it reports the live player position for
     * periodic tracing.
     */
    private class TraceTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG,"TraceTask with Event");
            RxBus.getInstance().post(new UpdateTraceEvent(mVideoView.getCurrentPositionWhenPlaying()));
        }
    }
    /**
     * Runs on the Timer thread every second. It keeps currentPosition for the stop paths and
     * passes the time, from the millisecond position divided by 1000 and formatted by
     * DateTimeUtils.totime, to the courseware page.
     */
    private class TimeLineTask extends TimerTask {
        @Override
        public void run() {
            long position = mVideoView.getCurrentPositionWhenPlaying();
            currentPosition = mVideoView.getCurrentPositionWhenPlaying();
            String curtime = DateTimeUtils.totime(position/1000);
            CoursewareFragment coursewareFragment = (CoursewareFragment)  mPageList.get(3);
            if(coursewareFragment !=null)
            {
                coursewareFragment.changeBytime(curtime);
            }
        }
    }
    /**
     * Fetches the course detail again to refresh chapter progress and the highlight on page 0; it
     * also dismisses the loading dialog that switchaudio or playSubCourse may have shown.
     */
    private void RefreshData() {
        Map<String,String> tagmap= new HashMap<>();
        JSONObject tag = new JSONObject();
        tag.put("appcustomeruuid", AppClient.APPUUID);
        tag.put("cid", courseid);
        tag.put("a_t",1);
        tag.put("oorganid",AppClient.OORGANID);
        tagmap.put("requestvalue",JWTUtil.createJWT(AppClient.UID,tag.toJSONString(),10*60*1000,null));

        mCompositeSubscription.add( AppClient.getApiService().getCourseDetail(tagmap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<CourseDetail>() {
                    @Override
                    protected void onSuccess(CourseDetail data) {
                        Log.d("调试问题 RefreshData",data.toString());
                        SubCourseFragment fragment = (SubCourseFragment)mPageList.get(0);
                        if(fragment !=null)
                        {
                            fragment.updateprogress(JSONArray.toJSONString(data.getChaper()));
                            fragment.updateStyle(currentccid);
                        }
                        loading.dismiss();


                    }
                }));
    }
}
