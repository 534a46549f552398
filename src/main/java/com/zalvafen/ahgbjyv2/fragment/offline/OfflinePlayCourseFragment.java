/*
 * Plays a course that was saved for offline use, reading its course.dat description from local
 * storage and playing each chapter's media files in course order. buildMediaList turns the parsed
 * course into chapterlist and medialist. initvideoplay then picks the starting file, either from
 * the saved schedule or from the first media of the first chapter. The player listener advances
 * through files and chapters when a file completes, and two Timers run while playing. One pushes
 * the playback time to the courseware tab every second; the other refreshes the SQLite trace row
 * every minute. Back, pause and destroy all save the position, cancel the timers and close the
 * open trace.
 */
package com.zalvafen.ahgbjyv2.fragment.offline;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.jzvd.JZMediaManager;
import cn.jzvd.JZVideoPlayer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.qmuiteam.qmui.widget.QMUIPagerAdapter;
import com.qmuiteam.qmui.widget.QMUITabSegment;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.squareup.picasso.Picasso;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.model.CourseChapter;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.model.CourseMedia;
import com.zalvafen.ahgbjyv2.model.CourseSchedule;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;
import com.zalvafen.ahgbjyv2.utils.FileUtils;
import com.zalvafen.ahgbjyv2.utils.PlayEventListener;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;
import com.zalvafen.ahgbjyv2.utils.Utils;
import com.zalvafen.ahgbjyv2.widget.FixedViewPager;
import com.zalvafen.ahgbjyv2.widget.JZMediaIjkplayer;
import com.zalvafen.ahgbjyv2.widget.MyJZVideoPlayerStandard;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OfflinePlayCourseFragment extends BaseFragment {

    /**
     * Views are looked up in onCreateView and must be set before loadData, initvideoplay or any
     * listener callback uses them.
     */
    QMUITopBar mTopBar;
    QMUITabSegment mTabSegment;
    FixedViewPager mContentViewPager;
    MyJZVideoPlayerStandard mVideoView;

    String courseid = null;
    String coursename;

    /**
     * Overwritten from the parsed course in loadData.
     */
    Integer coursetype = 0;
    Integer ztb = null;

    /**
     * TimeLineTask runs on timer and TraceTask on playtrace. The running flags make statePlaying
     * schedule each task only once, because statePlaying can fire many times.
     */
    Timer timer = new Timer();
    Timer playtrace = new Timer();
    boolean timerrunning = false;
    boolean playtracerunning = false;

    /**
     * Id of the open trace record, or null when none is open; startTrace sets it and stoptrace
     * clears it.
     */
    String traceid = null;
    /**
     * Maps each chapter id to the absolute paths of its media files, in the chapter's own order.
     */
    Map<String, List<String>> medialist = new HashMap<>();

    /**
     * Chapter ids in course order; nextcheap and findlocalpath walk this list because the HashMap
     * above has no order.
     */
    LinkedList<String> chapterlist = new LinkedList<>();

    /**
     * currentccid is the playing chapter and currentpath is the file set on the player. mediaindex
     * is that file's position in medialist.get(currentccid).
     */
    String currentccid = null;
    String currentpath = null;

    int mediaindex = 0;

    /**
     * Holds exactly four pages, in tab order: sub-course, summary, chapter and courseware. The
     * casts by index in this class and getPageTitle rely on that order.
     */
    private List<BaseFragment> mPageList = new ArrayList<>();

    @Override
    public void onPause() {
        super.onPause();
        // Pauses playback and sets ispause, so onResume resumes only when this pause happened
        // first.
        MyJZVideoPlayerStandard.goOnPlayOnPause();
        ispause = true;
        if (traceid != null) {
            stoptrace();
        }
        // Once cancelled and nulled here, neither timer is recreated in this class, so the null
        // checks in statePlaying skip scheduling after a pause.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (playtrace != null) {
            playtrace.cancel();
            playtrace = null;
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The player is resumed only when this fragment was paused earlier; the flag is cleared on
        // every resume.
        if (ispause) {
            MyJZVideoPlayerStandard.goOnPlayOnResume();
        }
        ispause = false;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Reverse lookup from a media path to the chapter that lists it, by exact string equality. A
     * null or unknown path gives null. If a path appears in several chapters, the first one in
     * HashMap iteration order wins.
     */
    private String getccid(String path) {
        if (path == null) return path;
        for (String ccid : medialist.keySet()) {
            List<String> list = medialist.get(ccid);
            for (String p : list) {
                if (p.equals(path)) return ccid;
            }
        }
        return null;
    }

    /**
     * Set in onPause and read and cleared in onResume.
     */
    boolean ispause = false;
    QMUITipDialog loading = null;

    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_learn_course_tabsegment, null);
        loading = new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载...")
                .create();
        // The dialog is dismissed at the end of loadData, after the pager and player are set up.
        loading.show();
        Bundle bundle = getArguments();
        courseid = bundle.getString("cid");
        // Bundle.getInt gives 0 when "ztb" is absent.
        ztb = bundle.getInt("ztb");

        mTopBar = root.findViewById(R.id.topbar);
        mTabSegment = root.findViewById(R.id.tabSegment);
        mContentViewPager = root.findViewById(R.id.contentViewPager);
        mVideoView = root.findViewById(R.id.videoView);
        // The media engine is set before the listener and before any setUp call, so every video in
        // this fragment uses it.
        MyJZVideoPlayerStandard.setMediaInterface(new JZMediaIjkplayer());
        mVideoView.setListener(new PlayEventListener() {
            @Override
            public void onStart() {
                // A new trace opens every time a video starts. Page 0 is then told which chapter
                // is current so it can restyle its list.
                startTrace();
                OfflineSubCourseFragment of = (OfflineSubCourseFragment) mPageList.get(0);
                if (of != null) {
                    of.updateStyle(currentccid);
                }
            }

            @Override
            public void statePlaying() {
                // Opens a trace if none is open, for example when playback resumes after onPause
                // closed the previous one.
                if (traceid == null) {
                    startTrace();
                }
                if (!timerrunning) {
                    if (timer != null) {
                        // Starts at once and repeats every 1000 ms. TraceTask starts after 60 s
                        // and then runs at a fixed rate of one minute.
                        timer.schedule(new TimeLineTask(), 0, 1000);
                    }
                    timerrunning = true;
                }
                if (!playtracerunning) {
                    if (playtrace != null) {
                        playtrace.scheduleAtFixedRate(new TraceTask(), 1 * 60 * 1000, 1 * 60 * 1000);
                    }
                    playtracerunning = true;
                }
            }

            @Override
            public void onPause() {
                stoptrace();
            }

            @Override
            public void onComplete() {
                // The finished file's trace is closed before the next file opens a new one in
                // onStart.
                stoptrace();
                // When the player is not fullscreen, the next file starts at once. Otherwise it
                // starts after 1 s, and playnextVideo(true) re-enters fullscreen after a further
                // second.
                if (MyJZVideoPlayerStandard.full == 0) {
                    playnextVideo(false);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playnextVideo(true);
                        }
                    }, 1000);
                }
            }

            // Advances within the current chapter first, then moves to the next chapter, then
            // leaves the screen. With three files in the chapter and mediaindex 2, 3 < 3 fails, so
            // playback moves to the next chapter at index 0.
            private void playnextVideo(boolean isfull) {
                if ((mediaindex + 1) < medialist.get(currentccid).size()) {
                    mediaindex++;
                    currentpath = medialist.get(currentccid).get(mediaindex);
                    // The chapter is recomputed from the new path; getccid returns the chapter
                    // that lists it.
                    currentccid = getccid(currentpath);
                    Log.d("PLAY_COURSE", "继续播放当前章节" + currentpath);
                    Map<String, String> map = new LinkedHashMap<>();
                    map.put("高清", currentpath);
                    // Every setUp call in this class passes a one-entry map, keyed by a single
                    // quality label, that points at the local file.
                    mVideoView.setUp(new Object[]{map, false, new HashMap<>()}, 0, 0, coursename);
                    mVideoView.startVideo();
                    if (isfull) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mVideoView.fullscreenButton.callOnClick();
                            }
                        }, 1000);
                    }
                } else {
                    // Leaving the current chapter releases the player before the new file is set
                    // up.
                    String nextccid = nextcheap(currentccid);
                    if (nextccid != null) {
                        JZVideoPlayer.releaseAllVideos();
                        mediaindex = 0;
                        currentccid = nextccid;
                        currentpath = medialist.get(currentccid).get(mediaindex);
                        Log.d("PLAY_COURSE", "跳转下一章节播放当前章节 ID:" + currentccid + "播放路径" + currentpath);
                        Map<String, String> map = new LinkedHashMap<>();
                        map.put("高清", currentpath);
                        mVideoView.setUp(new Object[]{map, false, new HashMap<>()}, 0, 0, coursename);
                        mVideoView.startVideo();
                        if (isfull) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mVideoView.fullscreenButton.callOnClick();
                                }
                            }, 1000);
                        }
                    } else {
                        ToastUtils.showToast("课程播放完成，自动退出");
                        popBackStack();
                    }
                }
            }

            // Returns the chapter after ccid in course order. With [a, b, c], b gives c and c
            // gives null. An id not in the list gives index -1 + 1 = 0, which is the first
            // chapter.
            private String nextcheap(String ccid) {
                int index = chapterlist.indexOf(ccid) + 1;
                if (index < chapterlist.size()) {
                    return chapterlist.get(index);
                } else {
                    return null;
                }
            }
        });
        initTopBar();
        loadData(getCouresDetail());
        return root;
    }


    private String coursesavepath = null;

    /**
     * Builds the course folder as <download root>/ahgb/<courseid>/ and parses course.dat from it
     * as UTF-8 JSON. loadData treats a null result as unreadable data.
     */
    private CourseDetail getCouresDetail() {
        coursesavepath = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "ahgb" + File.separator + courseid + File.separator;
        String json = Utils.readFile(coursesavepath + "course.dat", "UTF-8");
        return JSONObject.parseObject(json, CourseDetail.class);
    }

    CourseSchedule cs = null;

    /**
     * buildMediaList must run before initvideoplay, because initvideoplay reads medialist,
     * chapterlist and currentccid. The four pages are added before the adapter is attached so that
     * hydrate can return them by position.
     */
    private void loadData(CourseDetail cd) {
        if (cd == null) {
            ToastUtils.showToast("读取数据错误，请尝试重新离线");
            return;
        }
        cs = cd.getCourseSchedule();
        buildMediaList(cd);
        Picasso.get().load(coursesavepath + "courseimg.png").into(mVideoView.thumbImageView);
        coursetype = cd.getType();
        coursename = cd.getName();
        Bundle bundle = new Bundle();
        // The same bundle, carrying the chapter JSON and course id, is given to the sub-course,
        // chapter and courseware pages.
        bundle.putString("subcourse", JSONArray.toJSONString(cd.getChaper()));
        bundle.putString("cid", courseid);
        mPageList.add(OfflineSubCourseFragment.newInstance(bundle));
        Bundle msgbundle = new Bundle();
        msgbundle.putString("summary", cd.getSummary());
        msgbundle.putString("teacher", cd.getTeacher());
        msgbundle.putString("xxrs", "8");
        msgbundle.putString("xs", cd.getLearntime());
        // A missing score is shown as 0.
        if (cd.getScore() == null) {
            msgbundle.putFloat("xf", 0f);
        } else {
            msgbundle.putFloat("xf", cd.getScore());
        }
        msgbundle.putString("id", courseid);
        mPageList.add(OfflineCourseSummaryFragment.newInstance(msgbundle));
        mPageList.add(OfflineCourseChaperFragment.newInstance(bundle));
        mPageList.add(OfflineCoursewareFragment.newInstance(bundle));
        Bundle plusbundle = new Bundle();
        plusbundle.putString("courseid", courseid);
        mContentViewPager.setAdapter(pagerAdapter);
        mTabSegment.setHasIndicator(true);
        mTabSegment.setupWithViewPager(mContentViewPager);
        mTabSegment.setMode(QMUITabSegment.MODE_FIXED);
        initvideoplay();
        loading.dismiss();
    }


    /**
     * For each chapter, the chapter id is appended to chapterlist and its media paths are prefixed
     * with the course folder. A repeated chapter id is listed twice, but its medialist entry holds
     * only the later chapter's files. With no chapters, currentccid stays null.
     */
    private void buildMediaList(CourseDetail cd) {
        for (CourseChapter cc : cd.getChaper()) {
            List<String> med = new ArrayList<>();
            for (CourseMedia media : cc.getCourseMedia()) {
                med.add(coursesavepath + media.getMediapath());
            }
            chapterlist.add(cc.getId());
            medialist.put(cc.getId(), med);
        }
        if (chapterlist.size() > 0) {
            currentccid = chapterlist.get(0);
        }
    }

    /**
     * Runs on the Timer thread every minute while playing and refreshes the open trace row.
     * Failures are only printed.
     */
    private class TraceTask extends TimerTask {

        @Override
        public void run() {
            try {
                SQLiteDB db = new SQLiteDB(getContext());
                db.updateTrace(traceid);
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when no trace is open. traceid is cleared only after stopTrace succeeds, so
     * after an exception the id stays set.
     */
    private void stoptrace() {
        try {
            if (traceid == null) return;
            SQLiteDB db = new SQLiteDB(getContext());
            db.stopTrace(traceid);
            db.close();
            traceid = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Generates a fresh id on each call and records it with courseid and the current chapter.
     * TraceTask and stoptrace then address the same record through traceid.
     */
    public void startTrace() {
        traceid = Utils.getID();
        try {
            SQLiteDB db = new SQLiteDB(getContext());
            db.startTrace(traceid, courseid, currentccid);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs every second on the Timer thread. The position is converted from milliseconds to whole
     * seconds, so 83500 ms becomes 83. The formatted time goes to the courseware page at index 3.
     */
    private class TimeLineTask extends TimerTask {

        @Override
        public void run() {
            long time = mVideoView.getCurrentPositionWhenPlaying() / 1000;
            String stime = DateTimeUtils.totime(time);
            OfflineCoursewareFragment of = (OfflineCoursewareFragment) mPageList.get(3);
            if (of != null) {
                of.changeBytime(stime);
            }
        }
    }

    /**
     * Picks the first file to play. The default is the file at mediaindex in the current chapter.
     * A saved schedule replaces it with its catalogname, and an unknown chapter id leaves
     * currentpath null, which closes the screen.
     */
    private void initvideoplay() {
        if (medialist == null) {
            ToastUtils.showToast("课程初始化失败，请联系管理员");
            popBackStack();
            return;
        }
        if (medialist.containsKey(currentccid)) {
            currentpath = medialist.get(currentccid).get(mediaindex);
        }
        if (currentpath == null) {
            ToastUtils.showToast("课程信息错误，请联系管理员");
            popBackStack();
            return;
        }
        Map<String, String> map = new LinkedHashMap<>();
        if (cs != null) {
            currentpath = cs.getCatalogname();
            if (currentpath != null) {
                // Only these four spellings count as remote. A remote address is mapped to the
                // downloaded copy by file name; any other string is used as a local path
                // unchanged.
                if (currentpath.startsWith("http://") || currentpath.startsWith("HTTP://") || currentpath.startsWith("https://") || currentpath.startsWith("HTTPS://")) {
                    currentpath = findlocalpath(currentpath);
                }
                if (currentpath != null) {
                    map.put("高清", currentpath);
                } else {
                    // No local match was found, so playback falls back to the chapter's default
                    // file.
                    currentpath = medialist.get(currentccid).get(mediaindex);
                    map.put("高清", currentpath);
                }
            } else {
                currentpath = medialist.get(currentccid).get(mediaindex);
                map.put("高清", currentpath);
            }
        } else {
            if (currentpath.startsWith("http://") || currentpath.startsWith("HTTP://") || currentpath.startsWith("https://") || currentpath.startsWith("HTTPS://")) {
                currentpath = findlocalpath(currentpath);
            }
            if (currentpath != null) {
                map.put("高清", currentpath);
            } else {
                currentpath = medialist.get(currentccid).get(mediaindex);
                map.put("高清", currentpath);
            }
        }
        mVideoView.setUp(new Object[]{map, false, new HashMap<>()}, 0, 0, coursename);
        // The saved schedule value becomes the start offset that the player applies once the video
        // starts.
        if (cs != null) {
            mVideoView.seekToInAdvance = cs.getSchedule();
        }
    }

    /**
     * Searches chapters in course order and returns the first media path containing the extracted
     * file name as a substring, or null. Because it is a substring match, a shorter name can match
     * a longer path that contains it.
     */
    private String findlocalpath(String path) {
        String filename = FileUtils.getFileName(path);
        for (String ccid : chapterlist) {
            if (medialist.containsKey(ccid)) {
                List<String> mlist = medialist.get(ccid);
                for (String s : mlist) {
                    if (s.indexOf(filename) != -1) return s;
                }
            }
        }
        return null;
    }

    /**
     * The bundle must carry the course id under "cid" and may carry "ztb".
     */
    public static BaseFragment newInstance(Bundle bundle) {
        OfflinePlayCourseFragment ofp = new OfflinePlayCourseFragment();
        ofp.setArguments(bundle);
        return ofp;
    }

    private void initTopBar() {
        // Saves the current chapter's position before releasing the player, because the position
        // is read from the live player. It then closes the trace and timers and leaves the screen.
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDB db = new SQLiteDB(getContext());
                db.updatePos(currentccid, String.valueOf(mVideoView.getCurrentPositionWhenPlaying()));
                db.close();
                JZVideoPlayer.releaseAllVideos();
                if (traceid != null) {
                    stoptrace();
                }
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (playtrace != null) {
                    playtrace.cancel();
                    playtrace = null;
                }
                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * catalogname is converted to seconds by DateTimeUtils.tosecond and then to milliseconds, so a
     * result of 90 seeks to 90000 ms. The seek happens only when currentpath contains ccid after
     * its first character. The seek branch does not return, so the file lookup below still runs.
     */
    public void gotoplay(String ccid, String catalogname) {
        if (catalogname == null || catalogname.equals("") || ccid == null) {
            ToastUtils.showToast("课程章节信息不全");
            return;
        }
        if (currentpath != null && currentpath.indexOf(ccid) > 0) {
            if (mVideoView.isCurrentPlay()) {
                JZMediaManager.seekTo(DateTimeUtils.tosecond(catalogname) * 1000L);
            } else {
                mVideoView.seekToInAdvance = DateTimeUtils.tosecond(catalogname) * 1000L;
                mVideoView.startVideo();
            }
        }
        // Looks only in the current chapter for a file whose path contains catalogname after its
        // first character. A match replaces the playing file.
        List<String> mlist = medialist.get(currentccid);
        String nplayname = null;
        for (String medianame : mlist) {
            if (medianame.indexOf(catalogname) > 0) {
                nplayname = medianame;
                break;
            }
        }
        if (nplayname != null) {
            JZVideoPlayer.releaseAllVideos();
            currentpath = nplayname;
            Map<String, String> map = new LinkedHashMap<>();
            map.put("高清", currentpath);
            mVideoView.setUp(new Object[]{map, false, new HashMap<>()}, 0, 0, coursename);
            mVideoView.startVideo();
        }
    }

    /**
     * One FragmentTransaction is collected across populate and destroy calls and committed in
     * finishUpdate. Pages are tagged "lcf:<container id>:<position>", so a page still held by the
     * child manager is re-attached instead of added twice.
     */
    QMUIPagerAdapter pagerAdapter = new QMUIPagerAdapter() {
        private FragmentTransaction mCurrentTransaction;
        private Fragment mCurrentPrimaryItem = null;

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == ((Fragment) o).getView();
        }

        @Override
        protected Object hydrate(ViewGroup container, int position) {
            return mPageList.get(position);
        }

        @Override
        protected void populate(ViewGroup container, Object item, int position) {
            // Pages that are not the primary item are hidden from the menu and marked not visible
            // to the user until setPrimaryItem selects them.
            final String name = makeFragmentName(container.getId(), position);
            if (mCurrentTransaction == null) {
                mCurrentTransaction = getChildFragmentManager().beginTransaction();
            }
            Fragment fragment = getChildFragmentManager().findFragmentByTag(name);
            if (fragment != null) {
                mCurrentTransaction.attach(fragment);
            } else {
                fragment = (Fragment) item;
                mCurrentTransaction.add(container.getId(), fragment,
                        name);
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
            // A detached page stays in the child fragment manager, so populate can find it again
            // by tag.
            mCurrentTransaction.detach((Fragment) item);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            // The container id is part of every page tag and is the add() target, so a container
            // without an id is rejected.
            if (container.getId() == View.NO_ID) {
                throw new IllegalStateException("ViewPager with adapter " + this
                        + " requires a view id");
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mCurrentTransaction != null) {
                // The transaction is committed immediately and allows state loss, then cleared so
                // the next update opens a new one.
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

        private String makeFragmentName(int viewId, long id) {
            return "lcf:" + viewId + ":" + id;
        }

        // Fixed at four to match mPageList; position 0 and any unlisted position share the default
        // title.
        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 1:
                    return "简介";
                case 2:
                    return "章节";
                case 3:
                    return "课件";
                default:
                    return "课程";
            }

        }
    };

    /**
     * Choosing the playing chapter while it plays only shows a message; when it is not playing, it
     * restarts from its saved position. Choosing another chapter saves the old chapter's position
     * and closes its trace before switching. The new chapter then starts at its first file. A
     * stored "0" means no saved position, so playback starts from the beginning.
     */
    public void playSubCourse(String ccid) {
        if (ccid.equals(currentccid)) {
            if (mVideoView.isCurrentPlay()) {
                ToastUtils.showToast("正在播放，请不要重复点击");
                return;
            }
            SQLiteDB db = new SQLiteDB(getContext());
            String pos = db.getpos(currentccid);
            db.close();
            if (!"0".equals(pos)) {
                mVideoView.seekToInAdvance = Long.parseLong(pos);
            }
            mVideoView.startVideo();
            return;
        }
        SQLiteDB db = new SQLiteDB(getContext());
        db.updatePos(currentccid, String.valueOf(mVideoView.getCurrentPositionWhenPlaying()));
        db.close();
        stoptrace();
        currentccid = ccid;
        JZVideoPlayer.releaseAllVideos();
        mediaindex = 0;
        currentpath = medialist.get(currentccid).get(mediaindex);
        Map<String, String> map = new LinkedHashMap<>();
        map.put("高清", currentpath);
        mVideoView.setUp(new Object[]{map, false, new HashMap<>()}, 0, 0, coursename);
        SQLiteDB db1 = new SQLiteDB(getContext());
        String pos = db1.getpos(currentccid);
        db1.close();
        if (!"0".equals(pos)) {
            mVideoView.seekToInAdvance = Long.parseLong(pos);
        }
        mVideoView.startVideo();
        // The chapter and courseware pages at indexes 2 and 3 are reloaded for the new chapter.
        OfflineCourseChaperFragment cf = (OfflineCourseChaperFragment) mPageList.get(2);
        cf.loadmenu(currentccid);
        OfflineCoursewareFragment courseware = (OfflineCoursewareFragment) mPageList.get(3);
        if (courseware != null) {
            courseware.loadcourseware(currentccid);
        }
    }

    /**
     * Returns true when the player consumed the back press itself, leaving the fragment in place.
     * Otherwise it saves the position, releases the player, cancels both timers, closes the trace
     * and returns false.
     */
    public boolean stopall() {
        if (JZVideoPlayer.backPress()) {
            return true;
        }
        SQLiteDB db = new SQLiteDB(getContext());
        db.updatePos(currentccid, String.valueOf(mVideoView.getCurrentPositionWhenPlaying()));
        db.close();
        JZVideoPlayer.releaseAllVideos();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (playtrace != null) {
            playtrace.cancel();
            playtrace = null;
        }
        if (traceid != null) {
            stoptrace();
        }
        return false;
    }

    @Override
    public boolean handlerBackPress() {
        return stopall();
    }

    /**
     * Repeats the onPause cleanup; every step is guarded because onPause, the back button or
     * stopall may already have done it.
     */
    @Override
    public void onDestroy() {
        if (traceid != null) {
            stoptrace();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (playtrace != null) {
            playtrace.cancel();
            playtrace = null;
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
}
