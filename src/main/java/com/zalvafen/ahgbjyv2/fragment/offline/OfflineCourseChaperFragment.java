/*
 * Shows the section menu of an offline course in a RecyclerView and passes taps to the parent
 * player fragment. onCreateView parses the subcourse JSON argument into CourseChapter items. It
 * fills menus with the first chapter's CourseMenu entries and records every chapter's entries in
 * docs, keyed by chapter id. The adapter reads menus directly, so loadmenu changes what is shown
 * by refilling menus from docs and notifying the adapter. A tapped row sends its medianame and pos
 * to the parent's gotoplay, unless pos is -1; back presses go to the parent's stopall.
 */
package com.zalvafen.ahgbjyv2.fragment.offline;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.model.CourseChapter;
import com.zalvafen.ahgbjyv2.model.CourseMenu;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineCourseChaperFragment extends BaseFragment {

    /**
     * An anonymous TypeReference subclass keeps the generic List<CourseChapter> type, so fastjson
     * builds CourseChapter elements instead of plain maps.
     */
    static final Type type = new TypeReference<List<CourseChapter>>() {}.getType(); //解析用

    RecyclerView recyclerView;
    private ChapterListAdapter adapter = null;

    /**
     * Chapter id to that chapter's menu entries; a later chapter with the same id replaces the
     * earlier entry.
     */
    private Map<String, List<CourseMenu>> docs =new HashMap<>();
    /**
     * Read by the adapter on every bind and item count, so whoever changes it must notify the
     * adapter afterwards.
     */
    private List<CourseMenu> menus =new ArrayList<>();

    public static BaseFragment newInstance(Bundle args) {
        BaseFragment fragment = new OfflineCourseChaperFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    protected View onCreateView() {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_course_chaper, null);
        // Arguments must have been set, as newInstance does; with no arguments, bundle is null and
        // the next line throws.
        Bundle bundle = getArguments();
        String subcourse = bundle.getString("subcourse");
        List<CourseChapter> subcourses = JSONArray.parseObject(subcourse, type);
        // Only the first chapter seeds the visible menu; the flag stops later chapters from
        // overwriting it.
        boolean firstsec=false;
        for(CourseChapter item:subcourses){
            if(!firstsec){
                menus.clear();
                menus.addAll(item.getCourseMenu());
                // An empty first chapter gets one placeholder row, whose pos of -1 makes the click
                // handler show a toast instead of starting playback.
                if(menus.size()==0){
                    CourseMenu c = new CourseMenu();
                    c.setSectiontitle("本课程没有章节信息");
                    c.setPos("-1");
                    menus.add(c);
                }
                firstsec=true;
            }
            // Stores the chapter's own list, not menus, so the placeholder row never enters docs.
            docs.put(item.getId(),item.getCourseMenu());
        }
        recyclerView= rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManger = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManger);
        // Creates the adapter that loadmenu notifies, so loadmenu can only be used after
        // onCreateView has run.
        loaddata();
        return rootView;
    }
    private void loaddata(){

        adapter = new ChapterListAdapter();
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    /**
     * menus is cleared even when beforeid is unknown, and the adapter is notified only when docs
     * has the id. Unlike onCreateView, a chapter with zero entries gets no placeholder row here,
     * so its list is shown empty.
     */
    public void loadmenu(String beforeid){
        if(menus.size()>0){
            menus.clear();
        }
        if(docs!=null&&docs.containsKey(beforeid)){
            menus.addAll(docs.get(beforeid));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean handlerBackPress() {

        // The cast requires the parent to be an OfflinePlayCourseFragment; whatever its stopall
        // returns is passed back.
        return ((OfflinePlayCourseFragment)this.getParentFragment()).stopall();
    }

    public class ChapterListAdapter extends RecyclerView.Adapter<ChapterListAdapter.ListItemViewHolder>{
        public class ListItemViewHolder extends RecyclerView.ViewHolder{
            View selfview;
            TextView title;
            /**
             * time holds the row's pos string and medianame its media name; both are set in
             * onBindViewHolder and read when the row is tapped.
             */
            String time;
            String medianame;
            public ListItemViewHolder(View itemView) {
                super(itemView);
                selfview=itemView;
                title = itemView.findViewById(R.id.coursemenu);
            }
        }
        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coursemenu, parent, false);
            // The listener is attached once per holder and reads the holder's fields at click
            // time, so it follows whatever row the holder is later rebound to.
            final ListItemViewHolder viewHolder = new ListItemViewHolder(view);
            viewHolder.selfview.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Calls equals on pos, so every CourseMenu needs a non-null pos; -1
                            // identifies the placeholder row.
                            if(viewHolder.time.equals("-1")){
                                Toast.makeText(getContext(),"本课程没有对应章节信息",Toast.LENGTH_LONG).show();
                            }else {
                                ((OfflinePlayCourseFragment)getParentFragment()).gotoplay(viewHolder.medianame,viewHolder.time);
                            }
                        }
                    }
            );
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ListItemViewHolder holder, int position) {
            CourseMenu menu = menus.get(position);
            holder.title.setText(menu.getSectiontitle());
            holder.time = menu.getPos();
            holder.medianame=menu.getMedianame();
        }

        @Override
        public int getItemCount() {
            return menus.size();
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position itself as the item id.
            return position;
        }
    }
}
