/*
 * Shows a filterable, paged list of courses, with a mini player bar for a bound background
 * playback service. onCreateView starts a JWT-signed request for the category tree, and its
 * success handler fills map and mapping and then calls initFilter. initFilter builds the two
 * drop-down panels and passes the list from getCourseListView into DropDownMenu, so the list,
 * player bar and event subscriptions only exist once categories have loaded. Filter clicks,
 * pull-to-refresh and load more all set categroyid, type or page and then call loadData, which
 * replaces or extends the shared courses list that CourseAdapter renders. mPlayService is static,
 * so a later instance can reuse a service bound by an earlier one. onDestroy cancels both
 * subscription groups.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jzvd.JZUtils;

import com.alibaba.fastjson.JSONObject;
import com.haozhang.lib.SlantedTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.squareup.picasso.Picasso;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.adapter.ConstellationAdapter;
import com.zalvafen.ahgbjyv2.adapter.GirdDropDownAdapter;
import com.zalvafen.ahgbjyv2.adapter.ListDropDownAdapter;
import com.zalvafen.ahgbjyv2.fragment.course.WeikeListFragment;
import com.zalvafen.ahgbjyv2.fragment.listen.OutPlayerController;
import com.zalvafen.ahgbjyv2.fragment.listen.PlayService;
import com.zalvafen.ahgbjyv2.fragment.listen.Song;
import com.zalvafen.ahgbjyv2.fragment.listen.event.PausePlayingEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.PlayingMusicUpdateEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.PlaylistCreatedEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.PlaylistDeletedEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.RxBus;
import com.zalvafen.ahgbjyv2.fragment.listen.event.StartPlayingEvent;
import com.zalvafen.ahgbjyv2.fragment.listen.event.TraceErrorEvent;
import com.zalvafen.ahgbjyv2.model.Course;
import com.zalvafen.ahgbjyv2.model.CourseCategory;
import com.zalvafen.ahgbjyv2.model.ItemDescription;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;
import com.zalvafen.ahgbjyv2.utils.Utils;
import com.zalvafen.ahgbjyv2.widget.DropDownMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class CourseListFragment extends BaseFragment{
    QMUITopBar mTopBar;
    DropDownMenu mDropDownMenu;
    RecyclerView recyclerView;
    RefreshLayout refreshLayout;
    QMUIEmptyView emptyView;

    OutPlayerController playerController;
    private ListDropDownAdapter ageAdapter;
    ListView ageView;
    private GirdDropDownAdapter cityAdapter;
    private ListView lv1;
    private ListView lv2;
    /**
     * Study-type filter set by the type list: null sends no "type" key, position 1 gives "0" and
     * position 2 gives "1".
     */
    private String type;
    /**
     * Category filter for loadData: an id from mapping, the lv1sel fallback, the "aaaaaa" marker
     * (sent as microcourse=1), or null for no category key.
     */
    private String categroyid;
    /**
     * Id of the last clicked first-level entry that has no second-level list; used when that
     * entry's "全部" row has no id of its own.
     */
    private String lv1sel;
    /**
     * The playlist and index from the latest PlaylistCreatedEvent, kept so onServiceConnected can
     * start them once an asynchronous bind completes.
     */
    private List<Song> song;
    private long position;
    /**
     * Tab titles in the same order as popupViews; a tab shows its header again when its first
     * entry is chosen.
     */
    private String[] headers = {"课程分类", "学习类型"};
    private List<View> popupViews = new ArrayList<>();
    /**
     * First-level labels, filled by the category success handler before initFilter reads them.
     */
    private String[] category = null;
    /**
     * The position in this array is what the type listener maps to a type value: 0 none, 1 "0", 2
     * "1".
     */
    private String[] types = {"全部", "选修", "必修"};
    /**
     * Single-row second-level list shown when a first-level entry has no entry in map.
     */
    private String[] notinf = {"全部"};
    /**
     * First-level name to its second-level names. Keys are display names, so a repeated name
     * replaces the earlier array.
     */
    private Map<String, String[]> map = new HashMap<>();
    /**
     * Display name to category id for both levels; it also holds "全部微课" mapped to the microcourse
     * marker. A repeated name keeps only the last id.
     */
    private Map<String, String> mapping = new HashMap<>();
    /**
     * Static, so it outlives this fragment; initPlayerController skips binding when it is already
     * set. Set in onServiceConnected and cleared in onServiceDisconnected.
     */
    private static PlayService mPlayService;
    private ServiceConnection mConnection;
    /**
     * Runs progressCallback and its one-second reposts on the looper of the thread that created
     * the fragment.
     */
    private Handler mHandler = new Handler();
    /**
     * Seek-bar value to resume from when the service is neither playing nor paused; 0 means start
     * normally.
     */
    private int lastProgress;
    /**
     * Holds the network requests so onDestroy can cancel any that are still pending.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private ConstellationAdapter constellationAdapter;
    private int constellationPosition = 0;

    /**
     * Fragment arguments; when they contain "tp", the study type at that index is preselected
     * after categories load.
     */
    Bundle req = null;


    /**
     * Delay, in milliseconds, between progress bar refreshes while playing.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;

    @Override
    protected View onCreateView() {
        // Only the top bar and menu are set up here; the course list is attached later by
        // initFilter, once the category request succeeds.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_course_tabsegment, null);
        req = this.getArguments();
        mTopBar = view.findViewById(R.id.topbar);
        mDropDownMenu = view.findViewById(R.id.dropDownMenu);
        initTopBar();
        loadcatagory();

        return view;
    }

    /**
     * Requests the category tree with the same signed-body scheme loadData uses, then turns it
     * into the two-level filter data and builds the filter.
     */
    private void loadcatagory() {
        /*大致分为：不限、所有微课、分类微课和已下架课程***/
        final QMUITipDialog l = new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载课程分类,请稍后...")
                .create();
        // The dialog stays up until the success, failure or error callback dismisses it.
        l.show();
        /**加载课程目录**/
        Map<String,String> para = new HashMap<>();
        JSONObject  jsonObject1 = new JSONObject();
        jsonObject1.put("page",0);
        jsonObject1.put("count",10);
        jsonObject1.put("a_t",1);
        jsonObject1.put("oorganid", AppClient.OORGANID);
        jsonObject1.put("appcustomeruuid", AppClient.APPUUID);

        // The JSON body is wrapped into a JWT with the user id and sent as the single
        // "requestvalue" parameter.
        String requestvalue1 = JWTUtil.createJWT(AppClient.UID,jsonObject1.toJSONString(),600000,null);
        para.put("requestvalue",requestvalue1);
        // Runs on the io scheduler and delivers on the main thread, because every callback touches
        // views; adding it to the composite lets onDestroy cancel it.
        mCompositeSubscription.add(AppClient.getApiService().getCourseCategoryList(para)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<CourseCategory>>() {
                    @Override
                    protected void onSuccess(List<CourseCategory> t) {
                        // Positions 0 ("不限") and 1 ("微课") are fixed, and server categories start
                        // at position 2; the second-level handler relies on position 0 being "不限".
                        List<String> alcats = new ArrayList<>();
                        alcats.add("不限");
                        alcats.add("微课");
                        List<String> subcate = new ArrayList<>();
                        subcate.add("全部微课");
                        // The "aaaaaa" marker is what loadData turns into microcourse=1 instead of
                        // a categoryId.
                        mapping.put("全部微课","aaaaaa");
                        String[] sub = subcate.toArray(new String[subcate.size()]);
                        map.put("微课",sub);
                        // Every server category is listed at first level. "下架课程" gets neither an
                        // id nor a sub-list, so choosing it ends with a null lv1sel and the
                        // request carries no category key.
                        for(CourseCategory l:t){
                            alcats.add(l.getName());
                            List<String> sub2 = new ArrayList<>();
                            if("下架课程".equals(l.getName())) {
                                continue;
                            }
                            mapping.put(l.getName(), l.getId());
                            // A category without children keeps its id but gets no map entry, so
                            // clicking it shows the notinf list and records its id in lv1sel.
                            if (l.getCategoryList()==null){
                                continue;
                            }
                            for(CourseCategory l2:l.getCategoryList()){
                                sub2.add(l2.getName());
                                mapping.put(l2.getName(), l2.getId());
                            }
                            // An empty, non-null child list stores an empty array here, so the
                            // second-level list then shows no rows.
                            String[] ld2 = sub2.toArray(new String[sub2.size()]);
                            map.put(l.getName(),ld2);
                        }
                        category = new String[alcats.size()];
                        category = alcats.toArray(category);
                        // initFilter must follow the fill of category, map and mapping, because
                        // its adapters and click handlers read them.
                        initFilter();
                        // Simulates a tap on the type list, which sets type, updates the tab and
                        // loads page 1. For example, tp=2 gives type "1". getCourseListView
                        // skipped its own first load in this case, and the listener uses only the
                        // position.
                        if(req!=null&&req.containsKey("tp")){

                            Integer index = req.getInt("tp");
                            ageView.performItemClick(ageView.getChildAt(index),index,ageView.getItemIdAtPosition(index));
                            if(index ==1 ) mDropDownMenu.setTabText("选修",2);
                            if(index ==2 ) mDropDownMenu.setTabText("必修",2);

                        }
                        // Dismissed only after the filter is built, so the loading dialog covers
                        // the setup as well.
                        l.dismiss();
                    }

                    @Override
                    protected void onFailure(ResultResponse t) {
                        l.dismiss();
                        super.onFailure(t);
                    }

                    @Override
                    protected void onError() {
                        super.onError();
                        l.dismiss();
                    }
                })
                );

    }

    /**
     * Builds both popups: a two-column category panel (lv1 first level, lv2 second level) and a
     * single type list. popupViews must follow the order of headers, and the course list view is
     * created last.
     */
    private void initFilter() {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_list_drop_down, null);
        lv1 = view.findViewById(R.id.lv1);
        lv2 = view.findViewById(R.id.lv2);
        // INVISIBLE rather than GONE keeps the second column's space; it is shown on the first
        // first-level click.
        lv2.setVisibility(View.INVISIBLE);
        cityAdapter = new GirdDropDownAdapter(getContext(), Arrays.asList(category));
        lv1.setAdapter(cityAdapter);
        // Each first-level click rebuilds the second-level adapter and listener, which capture
        // fposition for the fallback below.
        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int fposition, long id) {
                cityAdapter.setCheckItem(fposition);

                if (parent.getAdapter() instanceof GirdDropDownAdapter) {
                    lv2.setVisibility(View.VISIBLE);
                    String[] l2s ;
                    // Looked up by the clicked display name. Null means "不限", a childless category
                    // or "下架课程".
                    l2s = map.get(cityAdapter.getItem(fposition));
                    if (l2s == null) {
                        // "不限" leaves lv1sel as it was. Its "全部" row still ends with no category,
                        // because the fallback needs fposition > 0.
                        if(!"不限".equals(cityAdapter.getItem(fposition)))
                            lv1sel = mapping.get(cityAdapter.getItem(fposition));
                        l2s = notinf;
                    }
                    final GirdDropDownAdapter lv2data = new GirdDropDownAdapter(getContext(),
                            Arrays.asList(l2s));
                    lv2.setAdapter(lv2data);
                    lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Resolves the chosen name to an id. For example, "微课" then "全部微课"
                            // gives "aaaaaa", so the request is sent with microcourse=1.
                            String catgory = (String) parent.getAdapter().getItem(position);
                            categroyid = mapping.get(catgory);/**对应的categoryid**/
                            // A "全部" row under a childless category has no id, so the first-level
                            // id remembered in lv1sel is used instead.
                            if(fposition>0&&categroyid==null){
                                categroyid = lv1sel;
                            }
                            lv2data.setCheckItem(position);

                            // Row 0 ("全部" or "全部微课") puts back the "课程分类" header; other rows show
                            // their own name on the tab.
                            mDropDownMenu.setTabText(position == 0 ? headers[0] : lv2data.getItem(position).toString());
                            mDropDownMenu.closeMenu();
                            // A filter change restarts at page 1 so loadData replaces the list
                            // instead of appending.
                            page = 1;
                            loadData();
                        }
                    });
                }
            }
        });

        // Second popup: the study-type list, paired with headers[1].
        ageView = new ListView(getContext());
        ageView.setDividerHeight(0);
        ageAdapter = new ListDropDownAdapter(getContext(), Arrays.asList(types));
        ageView.setAdapter(ageAdapter);

        // The category panel goes first, to match headers[0].
        popupViews.add(view);

        popupViews.add(ageView);
        ageView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ageAdapter.setCheckItem(position);
                // Position to request value: 0 removes the filter, 1 sends "0" and 2 sends "1", as
                // listed in types.
                if(position==0)
                    type=null;
                else if(position ==1)
                    type="0";
                else
                    type="1";
                // Position 0 shows the "学习类型" header again instead of "全部".
                mDropDownMenu.setTabText(position == 0 ? headers[1] : types[position]);
                mDropDownMenu.closeMenu();
                page = 1;
                loadData();
            }
        });

        // Passing getCourseListView builds the list and, without a "tp", triggers the first page
        // load, so nothing is listed until categories have loaded.
        mDropDownMenu.setDropDownMenu(Arrays.asList(headers), popupViews, getCourseListView());
    }

    /**
     * Creates the list area and also wires the player bar, the service binding and the RxBus
     * events. It runs once per initFilter, so none of this exists before the categories load.
     */
    protected View getCourseListView(){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_course_list, null);
        playerController = view.findViewById(R.id.player_controller);
        initPlayerController();
        registerEvents();

        recyclerView = view.findViewById(R.id.recyclerView);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        emptyView = view.findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
        // Tells the RecyclerView that its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Auto load more is off, so the next page is only requested by the user's pull-up gesture.
        refreshLayout.setEnableAutoLoadMore(false);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Refresh always goes back to the first page, which clears the list on success.
                page = 1;
                loadData();
            }
        });

        // The adapter reads the courses field directly, so loadData changes that list in place and
        // then notifies.
        adapter = new CourseAdapter();
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // page is advanced before the request; loadData's failure and error paths step it
                // back when it is above 1.
                page++;
                loadData();
            }
        });
        // With a "tp", the type's click after initFilter loads the first page instead.
        if(req==null||!req.containsKey("tp"))
            loadData();

        return view;
    }

    /**
     * Holds the event-bus subscriptions, kept apart from the network ones; both are unsubscribed
     * in onDestroy.
     */
    private CompositeSubscription mpaycs = new CompositeSubscription();
    protected void addSubscribe(Subscription subscription){
        mpaycs.add(subscription);
    }

    /**
     * Subscribes to six playback event types. Only StartPlayingEvent is moved to the main thread;
     * the others run on whatever thread emits them, and each logs its errors.
     */
    void registerEvents(){
        addSubscribe(RxBus.getInstance()
                .toObservable(TraceErrorEvent.class)
                .subscribe(new Action1<TraceErrorEvent>() {
                    @Override
                    public void call(TraceErrorEvent t) {
                        // Playback is paused before the dialog explains why study time cannot be
                        // recorded.
                        if(mPlayService!=null)
                            mPlayService.pause();
                        new QMUIDialog.MessageDialogBuilder(getActivity())
                                .setTitle("系统提示")
                                .setMessage("无法进行学习计时，可能原因：\r\n 1.上次播放的课程未正常结束，请等待5分钟。\n 2.电脑端正在看课，请先关闭电脑端看课页面。\n 3、更新进度可能有延迟，请稍后继续播放。")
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
        addSubscribe(RxBus.getInstance()
                .toObservable(PlaylistCreatedEvent.class)
                .subscribe(new Action1<PlaylistCreatedEvent>() {
                    @Override
                    public void call(PlaylistCreatedEvent event) {
                        // A new playlist shows the bar and stores the song list and index for
                        // immediate or deferred playback.
                        if (playerController.getVisibility() != View.VISIBLE) {
                            playerController.setVisibility(View.VISIBLE);
                        }
                        song = event.getSong();
                        position = event.getIndex();
                        // bindService connects asynchronously, so playback and the run flag are
                        // deferred to onServiceConnected through playOnceBind.
                        if (mPlayService == null) {
                            playOnceBind = true;
                            getContext().bindService(new Intent(getContext(), PlayService.class), mConnection, Context.BIND_AUTO_CREATE);
                        } else {
                            // Already bound, so play starts at once and the bar shows the playing
                            // state.
                            mPlayService.play(song, null, position);
                            playerController.setPlaying(true);
                            /**设置播放标识为true**/
                            mPlayService.setRunstatus(true);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                })
        );
        addSubscribe(RxBus.getInstance()
                .toObservable(PlaylistDeletedEvent.class)
                .subscribe(new Action1<PlaylistDeletedEvent>() {
                    @Override
                    public void call(PlaylistDeletedEvent event) {
                        // Hides the player bar; the service binding is left as it is.
                        playerController.setVisibility(View.GONE);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                })
        );
        // Subscribed so this event type has a receiver, but the handler does nothing.
        addSubscribe(RxBus.getInstance()
                .toObservable(PlayingMusicUpdateEvent.class)
                .subscribe(new Action1<PlayingMusicUpdateEvent>() {
                    @Override
                    public void call(PlayingMusicUpdateEvent event) {

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                })
        );
        // Observed on the main thread because it updates views and posts to mHandler. It reads
        // mPlayService without checking it, so the service is expected to be bound.
        addSubscribe(RxBus.getInstance()
                .toObservable(StartPlayingEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<StartPlayingEvent>() {
                    @Override
                    public void call(StartPlayingEvent event) {
                        setControllerInfo(mPlayService.getSong());
                        // Starts the self-repeating progress updates; progressCallback stops
                        // rescheduling once playback stops.
                        mHandler.post(progressCallback);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                })
        );

        addSubscribe(RxBus.getInstance()
                .toObservable(PausePlayingEvent.class)
                .subscribe(new Action1<PausePlayingEvent>() {
                    @Override
                    public void call(PausePlayingEvent event) {
                        // Pauses the service, switches the button to its paused state and stops
                        // the progress loop.
                        mPlayService.pause();
                        playerController.setPlaying(false);
                        mHandler.removeCallbacks(progressCallback);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                })
        );
    }

    /**
     * Set when a playlist arrives before the bind completes, and cleared after onServiceConnected
     * plays it once.
     */
    private boolean playOnceBind;
    private boolean isBinded;
    /**
     * Attaches the bar's button listener and the service connection, then either binds or restores
     * the bar from a service that is already running.
     */
    void initPlayerController() {
        playerController.setPlayerListener(new MyPlayerListener());
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // The binder is cast to PlayService.PlayerBinder to reach the service instance.
                mPlayService = ((PlayService.PlayerBinder) service).getPlayService();
                isBinded = true;
                // A playlist was waiting for the bind: play it, mark the service running and fill
                // in the bar.
                if (playOnceBind) {
                    playOnceBind = false;
                    mPlayService.play(song, null, position);
                    mPlayService.setRunstatus(true);
                    setControllerInfo(mPlayService.getSong());
                } else if (song != null) {
                    mPlayService.setSong(song, 0);
                    playerController.setPlayProgress(lastProgress, "00:00");
                    setControllerInfo(mPlayService.getSong());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mPlayService = null;
            }
        };
        /**如果在播放，也开始**/
        if (mPlayService == null) {
            getContext().bindService(new Intent(getContext(), PlayService.class), mConnection, Context.BIND_AUTO_CREATE);
        }else{
            // With a running service, the bar is restored and progress updates resume; if its song
            // is gone, the bar is hidden and the run flag cleared.
            if(mPlayService!=null&&mPlayService.isRunstatus()){
                if(mPlayService.getSong() == null){
                    playerController.setVisibility(View.GONE);
                    mPlayService.setRunstatus(false);
                }else{
                    playerController.setVisibility(View.VISIBLE);
                    playerController.setPlaying(true);
                    mHandler.post(progressCallback);
                    setControllerInfo(mPlayService.getSong());
                }

            }
        }
        // Tapping the bar opens the playing course: iswk 1 goes to WeikeListFragment, anything
        // else to LearnCourseFragment with ztb 0, the same as controller().
        playerController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mPlayService.getIswk()==1){
                    Bundle message = new Bundle();
                    message.putString("cid",mPlayService.getCourseid());
                    WeikeListFragment sfragment = WeikeListFragment.newInstance(message);
                    startFragment(sfragment);
                }else {
                    Bundle message = new Bundle();
                    message.putString("cid",mPlayService.getCourseid());
                    message.putInt("ztb", 0);
                    BaseFragment sfragment = LearnCourseFragment.newInstance(message);
                    startFragment(sfragment);
                }
            }
        });
    }

    /**
     * While playing, scales the bar maximum and the duration by the progress percent. For example,
     * max 100, percent 0.25 and duration 200000 give progress 25 and stringForTime(50000). It then
     * reposts itself after one interval and stops once playback stops.
     */
    private Runnable progressCallback = new Runnable() {
        @Override
        public void run() {
            if (mPlayService != null && mPlayService.isPlaying()) {

                int progress = (int) (playerController.getProgressMax() * mPlayService.getProgressPercent());
                playerController.setPlayProgress(progress, JZUtils.stringForTime((long) (mPlayService.getDuration() * mPlayService.getProgressPercent())));
                playerController.setTotalTime(JZUtils.stringForTime(mPlayService.getDuration()));
                mHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
            }
        }
    };

    /**
     * Connects the player bar's buttons to the bound service; each action does nothing while no
     * service is bound.
     */
    class MyPlayerListener implements OutPlayerController.OutPlayerControllerListener {

        @Override
        public void play() {
            if(mPlayService==null) return;
            if (mPlayService.isPlaying()) {
                mPlayService.pause();
            } else if (mPlayService.isPaused()) {
                mPlayService.play();
                lastProgress = 0;
            } else {
                if (lastProgress != 0) {
                    int seekPosition = (int) ((float) mPlayService.getSong().getDuration() * lastProgress / playerController.getProgressMax());
                    mPlayService.seekTo(seekPosition);
                    lastProgress = 0;
                } else {
                    mPlayService.play();
                }
            }
        }

        @Override
        public void next() {
            if(mPlayService==null) return;
            mPlayService.playNext();
        }

        /**
         * Returns without acting, whether or not a service is bound.
         */
        @Override
        public void playList() {
            if(mPlayService==null) return;
        }

        @Override
        public void controller() {
            // Opens the playing course; it uses the same iswk choice and bundle keys as the bar's
            // click listener.
            if(mPlayService==null) return;
            if(mPlayService.getIswk()==1){
                Bundle message = new Bundle();
                message.putString("cid",mPlayService.getCourseid());
                WeikeListFragment sfragment = WeikeListFragment.newInstance(message);
                startFragment(sfragment);
            }else {
                Bundle message = new Bundle();
                message.putString("cid",mPlayService.getCourseid());
                message.putInt("ztb", 0);
                BaseFragment sfragment = LearnCourseFragment.newInstance(message);
                startFragment(sfragment);
            }
        }

        @Override
        public void gotoseek(int progress) {
            // The value is passed to seekTo unchanged, without the scaling play() applies to
            // lastProgress.
            if (mPlayService != null) {
                mPlayService.seekTo(progress);
            }
        }
    }

    /**
     * Fills in the bar's title and artist and takes the play/pause state from the service's
     * current state.
     */
    private void setControllerInfo(Song song) {
        playerController.setSongName(song.getTitle());
        playerController.setSinger(song.getArtist());
        playerController.setPlaying(mPlayService.isPlaying());
    }
    //Adapter
    CourseAdapter adapter = null;

    /**
     * 1-based page for loadData; refresh and filter changes reset it to 1 and load more adds 1.
     */
    int page = 1;
    /**
     * Backing list for CourseAdapter. Page 1 replaces it and later pages append to it.
     */
    private List<Course> courses = new ArrayList<>();
    /**
     * Requests one page of 10 courses with the current filters, signed the same way as the
     * category request. It then updates the list, the empty view and the refresh controls, and
     * shows a dialog for the duration of the call.
     */
    private void loadData(){

        final QMUITipDialog l = new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载...")
                .create();
        l.show();
        //categroyid ，type ,
        Map<String,String> para = new HashMap<>();
        JSONObject  jsonObject1 = new JSONObject();
        jsonObject1.put("page",page);
        jsonObject1.put("count",10);
        // No "type" key means courses of every study type.
        if(type!=null) jsonObject1.put("type",type);
        if(categroyid!=null){
            // The microcourse marker from mapping becomes microcourse=1; any other id is sent as
            // categoryId.
            if("aaaaaa".equals(categroyid)){
                jsonObject1.put("microcourse",1);
            }else {
                jsonObject1.put("categoryId",categroyid);
            }
        }
        jsonObject1.put("appcustomeruuid", AppClient.APPUUID);
        jsonObject1.put("a_t",1);
        jsonObject1.put("oorganid", AppClient.OORGANID);

        String requestvalue1 = JWTUtil.createJWT(AppClient.UID,jsonObject1.toJSONString(),600000,null);
        para.put("requestvalue",requestvalue1);
        mCompositeSubscription.add(AppClient.getApiService().getCourse(para)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<Course>>() {
                    @Override
                    protected void onSuccess(List<Course> courseList) {
                        // Brings the list back after an earlier empty result hid it.
                        if(recyclerView.getVisibility() == View.GONE){
                            emptyView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        // A first page clears the old results, ends the refresh animation and
                        // allows load more again.
                        if(page==1){
                            courses.clear();
                            refreshLayout.finishRefresh();
                            refreshLayout.setEnableLoadMore(true);
                        }
                        courses.addAll(courseList);
                        adapter.notifyDataSetChanged();
                        // An empty first page swaps in the empty view and turns off both refresh
                        // and load more.
                        if(page == 1 &&courses.size() ==0){
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            refreshLayout.setEnableLoadMore(false);
                            refreshLayout.setEnableRefresh(false);
                        }
                        // Fewer than 10 rows marks the last page. For example, 7 rows show the
                        // toast and turn load more off. A last page of exactly 10 leaves load more
                        // on until the next, shorter page.
                        if(courseList.size()<10){
                            Toast.makeText(getContext(), "已显示所有课程", Toast.LENGTH_LONG).show();
                            refreshLayout.setEnableLoadMore(false);
                            refreshLayout.finishLoadMore();
                        }else{
                            refreshLayout.finishLoadMore();
                        }
                        l.dismiss();
                    }

                    @Override
                    protected void onError() {
                        super.onError();
                        Log.d("ERROR","定位严重错误。");
                        l.dismiss();
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        if(page>1) page--;
                    }

                    @Override
                    protected void onFailure(ResultResponse t) {
                        // Code 2 only empties the view when it comes for the first page; on later
                        // pages only the shared cleanup below runs.
                        if(t.code == 2&&page==1){
                            l.dismiss();
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            refreshLayout.setEnableLoadMore(false);
                            refreshLayout.setEnableRefresh(false);
                        }
                        // Code 3 shows the empty view on any page.
                        if(t.code == 3){
                            l.dismiss();
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            refreshLayout.setEnableLoadMore(false);
                            refreshLayout.setEnableRefresh(false);
                        }
                        /**需要重新登录**/
                        if(t.code == 4) {
                            l.dismiss();
                            BaseFragment loginFragment = LoginFragment.newInstance(null);
                            startFragment(loginFragment);
                        }
                        // Every failure closes the dialog and the spinners; a later page that
                        // failed is asked for again by the next load more.
                        l.dismiss();
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        if(page>1) page--;
                    }
                })
        );

    }
    /**
     * Adds the search button and the title. Without a user id the button goes to login with an
     * ItemDescription naming SearchFragment; otherwise it opens SearchFragment directly.
     */
    private void initTopBar(){
        mTopBar.addRightImageButton(R.mipmap.searchbtn, R.mipmap.searchbtn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(AppClient.UID == null){
                            ItemDescription description = new ItemDescription(SearchFragment.class, "搜索", "搜索接口", R.mipmap.course,true);
                            BaseFragment loginFragment = LoginFragment.newInstance(description);
                            startFragment(loginFragment);
                        }else {
                            Bundle message = new Bundle();
                            // The "FROMCOURSE" flag in the bundle tells SearchFragment it was
                            // opened from this list.
                            message.putBoolean("FROMCOURSE",true);
                            BaseFragment sfragment = SearchFragment.newInstance(message);
                            startFragment(sfragment);
                        }
                    }
                });
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * Renders courses rows; it reads the outer courses list directly.
     */
    public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseItemViewHolder>{
        @Override
        public CourseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.courselist_itemview,parent,false);
            final CourseItemViewHolder viewHolder = new CourseItemViewHolder(view);
            // Set once per holder; it reads holder.id and holder.microcourse at click time, so it
            // follows whichever course the holder was last bound to.
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // microcourse 1 opens WeikeListFragment; any other value opens
                    // LearnCourseFragment with ztb 0.
                    if(viewHolder.microcourse==1){
                        Bundle message = new Bundle();
                        message.putString("cid",viewHolder.id);
                        WeikeListFragment sfragment = WeikeListFragment.newInstance(message);
                        startFragment(sfragment);
                    }else {
                        Bundle message = new Bundle();
                        message.putString("cid",viewHolder.id);
                        message.putInt("ztb", 0);
                        BaseFragment sfragment = LearnCourseFragment.newInstance(message);
                        startFragment(sfragment);
                    }

                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(CourseItemViewHolder holder, int position) {

            String coursename = courses.get(position).getName();
            // Type 0 shows "选修" and 1 shows "必修"; any other value leaves the label's text as it
            // was.
            if(courses.get(position).getType()==0)
                holder.kclx.setText("选修");
            else if (courses.get(position).getType()==1)
                holder.kclx.setText("必修");
            holder.coursename.setText(coursename);
            holder.fbsj.setText(DateTimeUtils.formatdt(courses.get(position).getPubdata(),"yyyy-MM-dd"));
            holder.id = courses.get(position).getId();
            holder.newflag = courses.get(position).getNewflag();
            holder.popular = courses.get(position).getPopular();
            // Total score, followed by the formatted course length in parentheses when the length
            // is non-empty.
            String xxrsstr = courses.get(position).getTotalscore()+"";
            if(courses.get(position).getCourselen()!=null&&!"".equals(courses.get(position).getCourselen()))
                xxrsstr+="("+DateTimeUtils.formattime(courses.get(position).getCourselen())+")";
            holder.xxrs.setText(xxrsstr);
            holder.microcourse = courses.get(position).getMicrocourse();
            holder.szly.setText(courses.get(position).getTeacherName());
            // A null per counts as 0 and hides the badge; 1 to 99 shows "学习中" in red; any other
            // value, 100 or more or negative, shows "完成" in green.
            Integer status = courses.get(position).getPer();
            if(status == null) status = 0;
            if(status == 0) {
                holder.status.setVisibility(View.GONE);
            }
            else if(status>0&&status<100) {
                if(holder.status.getVisibility() == View.GONE){
                    holder.status.setVisibility(View.VISIBLE);
                }
                holder.status.setText("学习中");
                holder.status.setSlantedBackgroundColor(Color.parseColor("#EF5362"));
            }
            else {
                if(holder.status.getVisibility() == View.GONE){
                    holder.status.setVisibility(View.VISIBLE);
                }
                holder.status.setText("完成");
                holder.status.setSlantedBackgroundColor(Color.parseColor("#9FD661"));
            }
            holder.zhpf.setText("综合评分:"+ Utils.doubleToFloat(courses.get(position).getScore())+"分");
            // The micro-course tag is shown for any non-zero microcourse value and hidden for 0.
            if(courses.get(position).getMicrocourse()==0){
                holder.vk.setVisibility(View.GONE);
            }else{
                holder.vk.setVisibility(View.VISIBLE);
            }
            // The new, popular and recommended icons are hidden when their flag is 0 and are not
            // made visible again here.
            if(courses.get(position).getNewflag()==0){
                holder.xinimg.setVisibility(View.GONE);
            }
            if(courses.get(position).getPopular()==0){
                holder.reimg.setVisibility(View.GONE);
            }
            if(courses.get(position).getTjflag()==0){
                holder.tjimg.setVisibility(View.GONE);
            }
            // A null or empty image path loads a default image from the same resources location.
            if(courses.get(position).getImgurl()==null||"".equals(courses.get(position).getImgurl())){
                Picasso.get().load("http://www.course-portal.example/resources/mmm.png").into(holder.imageView);
            }else{
                Picasso.get().load("http://www.course-portal.example/resources/"+courses.get(position).getImgurl()).into(holder.imageView);
            }

        }

        @Override
        public int getItemCount() {
            return courses.size();
        }

        @Override
        public long getItemId(int position) {
            // Returns the position itself as the item id.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so a holder is only reused for the same
            // position.
            return position;
        }

        /**
         * Caches the row's views and the course data the click listener needs.
         */
        public class CourseItemViewHolder extends RecyclerView.ViewHolder{
            RoundedImageView imageView;
            TextView coursename,szly,zhpf,kclx,xxrs,fbsj,vk;
            ImageView reimg,xinimg,tjimg;
            SlantedTextView status;
            String id;
            View selfview;
            Integer newflag;
            Integer popular;
            Integer microcourse;
            public CourseItemViewHolder(View itemView) {
                super(itemView);
                selfview = itemView;
                imageView = itemView.findViewById(R.id.courseImage);
                coursename = itemView.findViewById(R.id.coursename);
                szly = itemView.findViewById(R.id.szly);
                zhpf = itemView.findViewById(R.id.zhpf);
                kclx = itemView.findViewById(R.id.kclx);
                xxrs = itemView.findViewById(R.id.xxrs);
                vk = itemView.findViewById(R.id.vk);
                fbsj = itemView.findViewById(R.id.fbsj);
                reimg = itemView.findViewById(R.id.reimg);
                xinimg = itemView.findViewById(R.id.xinimg);
                tjimg = itemView.findViewById(R.id.tjimg);
                status = itemView.findViewById(R.id.status);
            }
        }
    }



    @Override
    public void onDestroy() {
        // Cancels pending network requests and the event-bus subscriptions, so no callback touches
        // this fragment's views afterwards.
        super.onDestroy();
        mCompositeSubscription.unsubscribe();
        mpaycs.unsubscribe();
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }
}
