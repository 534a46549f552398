/*
 * Plays a course that was downloaded earlier, working only from files under the download root. The
 * course.dat JSON in the course folder becomes a CourseDetail, and each chapter becomes one map in
 * mPlayList. The RecyclerView shows those maps in order, and the JZ player plays each chapter's
 * local media file. Player start, pause and completion open and close trace records in SQLiteDB
 * through startTrace and stoptrace, with traceid shared as the open record's id. Completion moves
 * on to the next chapter that has media, and cs can resume a saved chapter at a saved position.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jzvd.JZVideoPlayer;

import com.alibaba.fastjson.JSONObject;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.squareup.picasso.Picasso;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.model.CourseChapter;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.model.CourseSchedule;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;
import com.zalvafen.ahgbjyv2.utils.FileUtils;
import com.zalvafen.ahgbjyv2.utils.PlayEventListener;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;
import com.zalvafen.ahgbjyv2.utils.Utils;
import com.zalvafen.ahgbjyv2.widget.JZMediaIjkplayer;
import com.zalvafen.ahgbjyv2.widget.MyJZVideoPlayerStandard;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OfflineVKFragment extends BaseFragment {

    public OfflineVKFragment() {

    }

    /**
     * Read from the "cid" argument; getCouresDetail uses it as the name of the course folder under
     * the download root.
     */
    String courseid=null;
    Integer ztb=null;
    RecyclerView recyclerView;
    QMUITopBar mTopBar;
    QMUITipDialog loading=null;
    WeikeAdapter adapter=null;

    RelativeLayout cover;
    TextView coursename;
    TextView msxx;

    ImageButton cacheall;
    ImageView bgp;
    ExpandableTextView descr;
    ImageView imageView;
    MyJZVideoPlayerStandard mVideoView;

    /**
     * Taken from the loaded CourseDetail; when non-null the play button resumes at its catalog
     * name and hands its schedule to the player as the start position.
     */
    CourseSchedule cs=null;
    /**
     * Media path relative to coursesavepath; playing() and the row click both prefix
     * coursesavepath, so callers of playing() must set this first.
     */
    String currentpath=null;
    String cname;
    /**
     * One map per chapter, in chapter order, so list index equals adapter position; a chapter
     * without media gets an empty map with no "id" or "url" key.
     */
    List<Map<String,String>> mPlayList=new ArrayList<Map<String,String>>();
    /**
     * Ends with a separator and is set by getCouresDetail, which must run before loadData and
     * before any playback builds a path.
     */
    String coursesavepath=null;

    /**
     * Static, so every instance shares it; it is true after a pause or back press and false after
     * resume.
     */
    static boolean ispause;
    @Override
    protected View onCreateView() {

        // Assumes arguments were set, as newInstance does; a missing "cid" leaves courseid null
        // and the folder path ends in "null".
        Bundle bundle=getArguments();
        courseid=bundle.getString("cid");

        View root= LayoutInflater.from(getContext()).inflate(R.layout.fragment_weike,null);
        mTopBar = root.findViewById(R.id.topbar);
        descr=(ExpandableTextView)root.findViewById(R.id.descr);
        coursename=(TextView)root.findViewById(R.id.coursename);
        ztb=bundle.getInt("ztb");
        msxx=(TextView)root.findViewById(R.id.msxx);

        mVideoView = (MyJZVideoPlayerStandard)root.findViewById(R.id.videoView);
        // The media engine is set on the player class itself, before the first setUp on this view.
        MyJZVideoPlayerStandard.setMediaInterface(new JZMediaIjkplayer());
        mVideoView.setListener(new PlayEventListener() {
            @Override
            public void onStart() {
                startTrace();
            }

            @Override
            public void onPause() {
                // A pause with no open trace is ignored, so a pause after stopall or the back
                // button writes nothing twice.
                if(traceid!=null){
                    stoptrace();
                }
            }

            @Override
            public void onComplete(){
                // The trace closes first. When full is 0 the next chapter starts at once without
                // fullscreen; otherwise it starts after one second and playing() re-enters
                // fullscreen.
                stoptrace();
                if(MyJZVideoPlayerStandard.full==0) {
                    playnextVideo(false);
                }else{
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playnextVideo(true);
                        }
                    },1000);
                }

                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                }, 5000);
            }

            @Override
            public void statePlaying() {

            }
        });




        //缓存所有单课按钮
        cacheall=(ImageButton)root.findViewById(R.id.cachebtnall);
        // The bulk download button is hidden on this page because every file is already local.
        cacheall.setVisibility(View.GONE);

        cover=(RelativeLayout)root.findViewById(R.id.cover);

        imageView=(ImageView)root.findViewById(R.id.playerbtn);

        bgp=(ImageView)root.findViewById(R.id.bgp);

        recyclerView=(RecyclerView)root.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(root.getContext());

        recyclerView.setLayoutManager(linearLayoutManager);

        adapter=new WeikeAdapter();
        recyclerView.setAdapter(adapter);

        initTopBar();

        // The dialog covers the synchronous file read and parse below; loadData dismisses it at
        // its end.
        loading=new QMUITipDialog.Builder(getContext()).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING).setTipWord("正在加载...").create();
        loading.show();
        // getCouresDetail sets coursesavepath, which loadData needs for the cover image, so the
        // two calls stay in this order.
        CourseDetail cd=getCouresDetail();
        loadData(cd);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty playlist means course.dat had no chapters, so the page closes instead
                // of showing an empty player.
                if(mPlayList==null || mPlayList.size()==0){
                    ToastUtils.showToast("加载课程信息错误,请退出重试 ");
                    popBackStack();
                    return;
                }

                    adapter.cleanstyle();
                    resetCover();

                    // The first chapter must have media; a null url here closes the page even when
                    // a resume entry exists.
                    currentpath=mPlayList.get(0).get("url");
                    currentccid=mPlayList.get(0).get("id");
                    if(currentpath==null){
                        ToastUtils.showToast("课程信息错误，请联系管理员");
                        popBackStack();
                        return;
                    }
                    mVideoView.setVisibility(View.VISIBLE);

                    cover.setVisibility(View.GONE);
                    bgp.setVisibility(View.GONE);
                    // To resume, the file name from the saved catalog name is looked up as a
                    // substring of the playlist urls. If nothing matches, the first chapter plays
                    // from the start.
                    if(cs!=null){
                        currentpath=cs.getCatalogname();
                        if(currentpath!=null){
                         currentpath=   findlocal(currentpath);
                        }
                        // Exact match on the found url; a null path yields a null id, which
                        // playnextVideo treats as position -1.
                        currentccid=getccidByUrl(currentpath);
                        if(currentpath==null){
                            currentpath=mPlayList.get(0).get("url");
                            adapter.playing(currentpath,false);
                        }else {
                            adapter.findIndex(currentpath);
                            // The 500 ms delay gives the RecyclerView time to create the row it
                            // was scrolled to, because playing() only acts on rows that already
                            // have a holder.
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.playing(currentpath, false);
                                    if (cs.getSchedule() != null) {
                                        mVideoView.seekToInAdvance = cs.getSchedule();
                                    }
                                }
                            }, 500);
                        }
                    }else{
                        adapter.playing(currentpath,false);
                    }
                }

        });


        return root;
    }



     /**
      * Returns the first playlist url that contains the derived name, or null when none does;
      * media-less entries have no url and are skipped.
      */
     private   String findlocal(String catalogname) {

        String name= FileUtils.getFileName(catalogname);
        for(Map<String,String> map:mPlayList){
            String url=map.get("url");
            if(url!=null && url.indexOf(name)!=-1){
                return url;
            }
        }
         return null;
    }

    /**
     * Worked case: entries A (media), B (none), C (media) with A playing. getindex gives 0, so
     * index starts at 1, B is skipped, and C at 2 plays. An unknown currentccid gives -1 + 1 = 0,
     * so scanning starts from the first entry.
     */
    private void playnextVideo(boolean fullscreen) {

        adapter.cleanstyle();

        int index=adapter.getindex(currentccid)+1;
        // Chapters without media have nothing to play and are passed over.
        while(index<mPlayList.size() && mPlayList.get(index).get("url")==null) index++;

        // Past the end of the list means no playable chapter follows, so the page closes after a
        // toast.
        if(index<mPlayList.size()){
            // currentpath is set before playing() because playing() builds the file path from it
            // rather than from its argument.
            currentpath=mPlayList.get(index).get("url");
            adapter.playing(mPlayList.get(index).get("url"),fullscreen);
            currentccid=mPlayList.get(index).get("id");
        }else{
            ToastUtils.showToast("课程播放完成，自动退出");
            popBackStack();
        }

    }

    /**
     * Unlike findlocal, this needs an exact url match and returns the chapter id, or null.
     */
    private String getccidByUrl(String catalogname) {

        if(catalogname==null){
            return null;
        }

        for(int i=0;i<mPlayList.size();i++){
            Map<String,String> map=mPlayList.get(i);
            if(map.containsKey("url")){
                String url=map.get("url");
                if(url.equals(catalogname)){
                    return map.get("id");
                }
            }
        }
        return null;
    }

    /**
     * Same flow as the play button, except the saved catalog name is passed on as given, without
     * the findlocal lookup.
     */
    private void initvideoplay(){
        mVideoView.setVisibility(View.GONE);

        if(mPlayList==null || mPlayList.size()==0){
            ToastUtils.showToast("加载课程信息错误,请退出重试 ");
            popBackStack();
            return;
        }

        adapter.cleanstyle();
        resetCover();

        currentpath=mPlayList.get(0).get("url");
        currentccid=mPlayList.get(0).get("id");
        if(currentpath==null){
            ToastUtils.showToast("课程信息错误，请联系管理员");
            popBackStack();
            return;
        }
        mVideoView.setVisibility(View.VISIBLE);

        cover.setVisibility(View.GONE);
        bgp.setVisibility(View.GONE);
        if(cs!=null){
            currentpath=cs.getCatalogname();
            if(currentpath==null){
                currentpath=mPlayList.get(0).get("url");
                adapter.playing(currentpath,false);
            }else {
                adapter.findIndex(currentpath);
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.playing(currentpath, false);
                        if (cs.getSchedule() != null) {
                            mVideoView.seekToInAdvance = cs.getSchedule();
                        }
                    }
                }, 500);
            }
        }else{
            adapter.playing(currentpath,false);
        }
    }

    private void initTopBar() {
        // Leaving through the top bar releases every player, marks the page paused and closes any
        // open trace before popping.
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyJZVideoPlayerStandard.releaseAllVideos();
                ispause=true;
                if(traceid!=null){
                    stoptrace();
                }
                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * The bundle is expected to carry "cid"; onCreateView also reads "ztb" from it.
     */
    public static OfflineVKFragment newInstance(Bundle bundle) {
        OfflineVKFragment fragment = new OfflineVKFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private CourseDetail getCouresDetail(){
        // For courseid "123" this gives root + "/ahgb/123/", and course.dat is read from there as
        // UTF-8 and parsed by fastjson.
        coursesavepath= FileDownloadUtils.getDefaultSaveRootPath()+ File.separator+"ahgb"+File.separator+courseid+ File.separator;
        String cdstr= Utils.readFile(coursesavepath+"course.dat", "UTF-8");

        return JSONObject.parseObject(cdstr,CourseDetail.class);
    }

    private void loadData(CourseDetail cd){
        // Only the first media entry of each chapter is used.
        cs=cd.getCourseSchedule();
        cname=cd.getName();
        descr.setText(cd.getSummary());
        Picasso.get().load("file://"+coursesavepath+"courseimg.png").into(bgp);
        coursename.setText(cd.getName());
        List<CourseChapter> ccps= cd.getChaper();
        for(CourseChapter cc:ccps){
            Map<String,String> item=new HashMap<>();
            // Chapters with no media still add an empty map, so rows and indices stay aligned with
            // the chapter list.
            if(cc.getCourseMedia().size()>0){
                item.put("id",cc.getId());
                item.put("url",cc.getCourseMedia().get(0).getMediapath());
                item.put("name",cc.getName());
                item.put("len",cc.getLearntime());
                item.put("score",cc.getCredit());
                item.put("pcr",cc.getPercent());
            }
            mPlayList.add(item);
        }
        // The count includes chapters without media.
        msxx.setText("本课程共"+mPlayList.size()+"讲");
        adapter.notifyDataSetChanged();
        if(loading!=null && loading.isShowing()){
            loading.dismiss();
        }
    }

    /**
     * list keeps every holder created. Because each position has its own view type, a holder is
     * only reused for its own position, which lets lookups by id and index find the row.
     */
    private class WeikeAdapter extends RecyclerView.Adapter<WeikeViewItem> {
        List<WeikeViewItem> list=new ArrayList<WeikeViewItem>();
        @Override
        public WeikeViewItem onCreateViewHolder(ViewGroup parent, int viewType) {

            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.weike_item,parent,false);

            final WeikeViewItem viewHolder=new WeikeViewItem(view);

            viewHolder.self.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Before switching, the position of the chapter being left is saved under its
                    // id so a later click can resume it.
                    if(currentccid!=null) {
                        SQLiteDB db = new SQLiteDB(getContext());
                        db.updatePos(currentccid, String.valueOf(mVideoView.getCurrentPositionWhenPlaying()));
                        db.close();
                    }
                   cleanstyle();
                    MyJZVideoPlayerStandard.releaseAllVideos();
                    resetCover();

                    if(traceid!=null){
                       stoptrace();
                    }
                    viewHolder.playflag.setImageResource(R.mipmap.music);
                    viewHolder.subcourse.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    viewHolder.subcourse.setTextColor(Color.parseColor("#FE6D4B"));

                    currentccid=viewHolder.id;
                    currentpath=viewHolder.url;

                    // The player takes an array of a definition-to-path map, a boolean and a
                    // header map, and the path is absolute under coursesavepath.
                    LinkedHashMap map = new LinkedHashMap();
                    map.put("高清", coursesavepath +currentpath);
                    Object[] ob = new Object[]{map, false, new HashMap<String, String>()};
                    mVideoView.setUp(ob, 0, 0, cname);

                    SQLiteDB db=new SQLiteDB(getContext());
                    String pos=db.getpos(currentccid);
                    db.close();
                    // "0" means no saved position; any other stored value must be a numeric string
                    // for parseLong.
                    if(!("0".equals(pos))){
                        mVideoView.seekToInAdvance=Long.parseLong(pos);
                    }
                    mVideoView.startVideo();
                    // Progress is updated five seconds after playback starts, the same delay the
                    // completion listener uses.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateProgress();
                        }
                    }, 5000);

                }
            });
            // Each position is its own view type, so the view type is the row's list position.
            viewHolder.index=viewType;
            list.add(viewHolder);
            return viewHolder;
        }

        /**
         * Scrolls to each url that contains the name, so when several match the last one is left
         * in view; entries without a url are skipped.
         */
        public void findIndex(String catalogname) {

            for(int i=0;i<mPlayList.size();i++){
                Map<String,String> map=mPlayList.get(i);
                if(map.containsKey("url")){
                    String url=map.get("url");
                    if(url.indexOf(catalogname)!=-1){
                        recyclerView.scrollToPosition(i);
                    }
                }
            }
        }

        /**
         * Finds the first entry whose url contains the given url, then that entry's holder. If the
         * holder has not been created yet, nothing plays; otherwise the row is highlighted and
         * playback starts from coursesavepath plus currentpath.
         */
        public void playing(String url,boolean fullscreen){
            for(int i=0;i<mPlayList.size();i++){
                Map<String,String> map=mPlayList.get(i);
                if(map.containsKey("url")){
                    String urla=map.get("url");
                    if(urla.indexOf(url)!=-1){
                        WeikeViewItem itemview=getindexItem(map.get("id"));
                        if(itemview!=null) {
                            MyJZVideoPlayerStandard.releaseAllVideos();
                            currentccid=itemview.id;
                            itemview.playflag.setImageResource(R.mipmap.music);
                            itemview.subcourse.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                            itemview.subcourse.setTextColor(Color.parseColor("#FE6D4B"));

                            LinkedHashMap map1 = new LinkedHashMap();
                            map1.put("高清", coursesavepath + currentpath);
                            Object[] ob = new Object[]{map1, false, new HashMap<String, String>()};
                            mVideoView.setUp(ob, 0, 0, cname);
                            mVideoView.startVideo();
                            // The one-second delay lets the new playback start before the
                            // fullscreen button is pressed.
                            if(fullscreen){
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mVideoView.fullscreenButton.callOnClick();
                                    }
                                },1000);
                            }
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Resets every created row: completed rows turn grey and the others dark, matching the
         * look set in onBindViewHolder.
         */
        public void cleanstyle(){
            for(WeikeViewItem it:list){
                it.playflag.setImageResource(R.mipmap.wpmusic);
                if(it.complete) {
                    it.subcourse.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    it.subcourse.setTextColor(Color.parseColor("#88888888"));
                }else {
                    it.subcourse.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    it.subcourse.setTextColor(Color.parseColor("#B2000000"));
                }
            }
        }

        @Override
        public void onBindViewHolder(WeikeViewItem viewItem, int position) {
            viewItem.score.setText("学时:"+mPlayList.get(position).get("score"));
            viewItem.len.setText("时长:"+ DateTimeUtils.formattime(mPlayList.get(position).get("len")));
            viewItem.subcourse.setText(mPlayList.get(position).get("name"));
            String pcr=mPlayList.get(position).get("pcr");
            viewItem.pcr.setText("进度:"+pcr+"%");
            if("100".equals(pcr)){
                viewItem.complete=true;
                viewItem.subcourse.setTextColor(Color.parseColor("#808080"));
            }
            // The holder's url and id drive row clicks and the lookups in getindexItem and
            // getindex.
            viewItem.url=mPlayList.get(position).get("url");
            viewItem.id=mPlayList.get(position).get("id");
        }

        @Override
        public int getItemCount() {
            return mPlayList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * One view type per position, so a holder is never rebound to another row of a different
         * position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Linear search over created holders; returns null when the row was never created or the
         * id is null.
         */
        public WeikeViewItem getindexItem(String id){
            for(WeikeViewItem item:list){
                if(item.id!=null && item.id.equals(id)){
                    return item;
                }
            }
            return null;
        }

        /**
         * Returns the holder's stored position, or -1 when no created holder has the id.
         */
        public int getindex(String id){
            for(WeikeViewItem item:list){
                if(item.id!=null && item.id.equals(id)){
                    return item.index;
                }
            }
            return -1;
        }
    }

    private class WeikeViewItem extends RecyclerView.ViewHolder{

        View self;
        TextView subcourse;
        ImageView playflag;
        TextView score;
        TextView len;
        TextView pcr;

        String url;
        String id;

        /**
         * Set from the view type, which equals the adapter position.
         */
        int index;

        /**
         * Set in onBindViewHolder when the progress is "100"; cleanstyle reads it to pick the row
         * colour.
         */
        boolean complete;
        public WeikeViewItem(View itemView) {
            super(itemView);
            this.self=itemView;
            subcourse=(TextView)itemView.findViewById(R.id.subcourse);
            playflag=(ImageView)itemView.findViewById(R.id.playflag);
            score=(TextView)itemView.findViewById(R.id.score);
            len=(TextView)itemView.findViewById(R.id.len);
            pcr=(TextView)itemView.findViewById(R.id.pcr);
        }
    }

    @Override
    protected boolean handlerBackPress(){
        return stopall();
    }

    /**
     * When the player's backPress reports it handled the press, this returns true and the page
     * stays. Otherwise playback is released, the trace is closed, and false lets the fragment
     * handle back.
     */
    public boolean stopall(){
        if( JZVideoPlayer.backPress()==false){
            MyJZVideoPlayerStandard.releaseAllVideos();
            if(traceid!=null){
               stoptrace();
            }
            return false;
        }
    return true;
    }

    /**
     * Switches from the course cover to the player: the player shows and the cover, summary, play
     * button and background hide.
     */
    private void resetCover(){
        mVideoView.setVisibility(View.VISIBLE);
        descr.setVisibility(View.GONE);
        cover.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        bgp.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        MyJZVideoPlayerStandard.releaseAllVideos();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyJZVideoPlayerStandard.goOnPlayOnResume();
        ispause=false;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyJZVideoPlayerStandard.goOnPlayOnPause();
        // Pausing the fragment closes the open trace; playback start opens a new one through the
        // listener.
        ispause=true;
        if(traceid!=null){
          stoptrace();
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    private void updateProgress() {
    }

    /**
     * Non-null while a trace opened by startTrace has not yet been closed by stoptrace.
     */
    String traceid=null;
    /**
     * Id of the chapter being played; it is saved with traces and used as the key for stored
     * positions.
     */
    String currentccid=null;
    /**
     * traceid is cleared only after the database call succeeds, so a failure leaves it set and a
     * later call retries the same id.
     */
    private void stoptrace(){
        try {
            if (traceid == null) {
                return;
            }
            SQLiteDB db = new SQLiteDB(getContext());
            db.stopTrace(traceid);
            db.close();
            traceid = null;
        }catch(Exception e){
            e.printStackTrace();
        }
}

    public void startTrace(){
        // A new id is made on every start and the trace is recorded with the course and current
        // chapter; a database error is printed and traceid stays set.
        traceid=Utils.getID();
        try {
            SQLiteDB db = new SQLiteDB(getContext());
            db.startTrace(traceid, courseid, currentccid);
            db.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
