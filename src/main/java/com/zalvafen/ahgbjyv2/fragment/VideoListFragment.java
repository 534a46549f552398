/*
 * Lists a course's playable chapters as a vertical list of cover images. onCreateView reads the
 * courseid argument and builds the adapter over mPlayList. loadData then fetches the course detail
 * on an IO thread and, back on the main thread, fills that same list and refreshes the adapter.
 * The adapter tracks which holders are attached so playNext can reach the following row, and it
 * swaps between a plain cover and a cover with a play button as rows attach and detach. The screen
 * stays on while the fragment is resumed, and stopAll is called on pause, on back and from the top
 * bar's back button.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.model.CourseChapter;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class VideoListFragment extends BaseFragment {

    QMUITopBar mTopBar;
    RecyclerView videolist;
    VideoListAdapter mAdapter;
    /**
     * This list is shared by reference with the adapter as mVideoPathList, so adding to it changes
     * getItemCount. Each map holds the keys url, name and score.
     */
    List<Map<String,String>> mPlayList=new ArrayList<>();
    private String courseid;
    private CompositeSubscription mCompositeSubscription=new CompositeSubscription();
    @Override
    protected View onCreateView() {
        // newInstance always supplies courseid; a fragment created without arguments would fail
        // here.
        courseid=getArguments().getString("courseid");
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_videolist , null);
        mTopBar = (QMUITopBar) view.findViewById(R.id.topbar);
        videolist= (RecyclerView) view.findViewById(R.id.video_list);
        mAdapter=new VideoListAdapter(mPlayList);
        videolist.setHasFixedSize(true);
        videolist.setLayoutManager(new LinearLayoutManager(getContext()));
        videolist.setAdapter(mAdapter);
        // Every key event that reaches the list, of any key and both down and up, calls
        // handlerBackPress. That returns false, so the event is never consumed here.
        videolist.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handlerBackPress();
            }
        });

        initTopBar();
        loadData();

        return view;
    }

    private void loadData() {
        Map<String, String> mPara = new HashMap<>();
        JSONObject data = new JSONObject();
        data.put("appcustomeruuid", AppClient.APPUUID);
        data.put("cid", courseid);
        // The request carries a single requestvalue parameter: a JWT holding the app customer id
        // and the course id.
        mPara.put("requestvalue",
                JWTUtil.createJWT(AppClient.UID, data.toJSONString(), 600000, null));
        mCompositeSubscription.add(AppClient.getApiService().getCourseDetail(mPara)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<CourseDetail>() {
                    @Override
                    protected void onSuccess(CourseDetail detail) {
                        // Only chapters with at least one media entry become rows, and each row
                        // uses the first media's path. For example, three chapters where one has
                        // no media yield two rows. Rows are appended to whatever the list already
                        // holds.
                        for (CourseChapter c : detail.getChaper()) {
                            Map<String,String> item=new HashMap<>();
                            if (c.getCourseMedia().size()>0){
                                item.put("url",c.getCourseMedia().get(0).getMediapath());
                                item.put("name",c.getName());
                                item.put("score",c.getCredit());
                                mPlayList.add(item);
                            }
                        }
                        // observeOn delivers this on the main thread, which RecyclerView updates
                        // require.
                        mAdapter.notifyDataSetChanged();
                    }
                }))
        ;


    }


        private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.stopAll();
                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }
    /**
     * Stores the course id in the arguments that onCreateView reads.
     */
    public static BaseFragment newInstance(String courseid){
        VideoListFragment fragment=new VideoListFragment();
        Bundle params=new Bundle();
        params.putString("courseid",courseid);
        fragment.setArguments(params);
        return  fragment;
    }
    @Override
    public boolean handlerBackPress() {
        mAdapter.stopAll();
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdapter.stopAll();
        // Clearing the keep-screen-on flag here pairs with adding it in onResume, so the window
        // stays lit only while this fragment is resumed.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The holder whose cover was clicked last, written by the cover's click listener.
     */
    VideoListAdapter.ViewHolder currholder = null;
    class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder>{
        List<Map<String,String>> mVideoPathList;
        /**
         * The holders currently attached to the window, in attach order. They are added in
         * onViewAttachedToWindow and removed in onViewDetachedFromWindow.
         */
        List<ViewHolder> mViewHolderList;

        VideoListAdapter(List<Map<String,String>> list){
            mVideoPathList=list;
            mViewHolderList=new ArrayList<>();
        }
        /**
         * Clicks the cover of the holder after index in mViewHolderList, where index is a slot in
         * that attach-ordered list, not an adapter position. It scrolls two ahead when such an
         * item exists, otherwise one. For example, index 2 with 5 items clicks slot 3 and scrolls
         * to 4, while with 4 items it scrolls to 3. On the last item nothing happens.
         */
        void playNext(int index){
            if (VideoListFragment.this.mAdapter.getItemCount()>index+1){
                ViewHolder holder=mViewHolderList.get(index+1);
                if (VideoListFragment.this.mAdapter.getItemCount()>index+2)
                    videolist.scrollToPosition(index+2);
                else {
                    videolist.scrollToPosition(index+1);
                }
                holder.cover.callOnClick();
            }
        }
        void stopAll(){
            for (ViewHolder holder:mViewHolderList){
            }
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_video_list_item,parent,false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.mVideoPath = mPlayList.get(position).get("url");
            // Image names come from the 1-based position: position 0 gives img00001, 9 gives
            // img00010 and 99 gives img000100. getIdentifier returns 0 when no mipmap has that
            // name.
            int code=position+1;
            if (code>9)
            holder.imagepath="img000"+code;
            else
                holder.imagepath="img0000"+code;
            Resources res=getResources();
            int imgid = res.getIdentifier(holder.imagepath, "mipmap", getContext().getPackageName());
            holder.cover.setImageResource(imgid);
            // The title and image name are cached on the holder so attach and detach can redraw
            // the row without knowing its position.
            holder.coursename=mPlayList.get(position).get("name");
            holder.name.setText(mPlayList.get(position).get("name"));
            holder.scoretv.setText(""+mPlayList.get(position).get("score"));
            holder.score=mPlayList.get(position).get("score");
        }

        /**
         * Whenever a row enters the window, its cover becomes the chapter image with the play
         * button drawn over it; detaching puts the plain image back.
         */
        @Override
        public void onViewAttachedToWindow(final ViewHolder holder) {
            Resources res=getResources();
            int imgid = res.getIdentifier(holder.imagepath, "mipmap", getContext().getPackageName());
            Drawable[] array=new Drawable[2];
            array[0]= res.getDrawable(imgid);  //first layout
            array[1]= res.getDrawable(R.mipmap.playerbtn);  //second layout  ,这里可以是图片也可以是颜色颜色值
            LayerDrawable layerDrawable = new LayerDrawable(array);
            layerDrawable.setLayerInset(0, 0,0, 0, 0);  //0 代表index，的第一个layout
            //设置layerDrawable中的第二个layout的padding
            layerDrawable.setLayerInset(1, 450, 200, 450, 200);  //1，与上面的俩1代表是第二个layout
            holder.cover.setImageDrawable(layerDrawable);
            holder.name.setText(holder.coursename);
            // A new listener is set on every attach and replaces the one from the previous attach.
            // A click hides the cover and records this holder.
            holder.cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (VideoListFragment.this.currholder!=null){
                    }
                    holder.cover.setVisibility(View.GONE);

                    Map<String,String> map=new HashMap<>();
                    map.put("Referer","http://lms.training.example/Tools/VPlayer.swf");

                    if (holder.mVideoPath.startsWith("http://")||holder.mVideoPath.startsWith("https://")) {
                    }

                    VideoListFragment.this.currholder= holder;

                }
            });
            // The holder is added again on every attach, and the remove in
            // onViewDetachedFromWindow keeps the list limited to rows on screen.
            mViewHolderList.add(holder);
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            Resources res=getResources();
            int imgid = res.getIdentifier(holder.imagepath, "mipmap", getContext().getPackageName());
            holder.cover.setImageResource(imgid);

            holder.name.setText(holder.coursename);

            mViewHolderList.remove(holder);
        }

        @Override
        public int getItemCount() {
            return mVideoPathList.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions. Stable ids are never enabled here, so RecyclerView does not
            // rely on them.
            return position;
        }

        /**
         * Keeps the row's views plus the url, image name, title and score copied from its map in
         * onBindViewHolder.
         */
        class ViewHolder extends  RecyclerView.ViewHolder{
            String mVideoPath="";
            TextView name;
            TextView scoretv;
            ImageView cover;
            String imagepath="";
            String coursename;
            String score;
            public ViewHolder(View parent) {
                super(parent);
                cover = parent.findViewById(R.id.cover);
                name = parent.findViewById(R.id.name);
                scoretv = parent.findViewById(R.id.score);
            }


        }
    }
}
