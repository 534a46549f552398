/*
 * Shows the chapters of an offline course as a vertical list and lets the user start one. The
 * fragment's arguments carry the chapter list as a JSON string under "subcourse" and a course id
 * under "cid". onCreateView parses the string once into chapterlist, and both inner adapters read
 * that list by position. Tapping a row asks the parent OfflinePlayCourseFragment to play that
 * chapter's id and recolors the row, and the parent can later call updateStyle to move the
 * highlight. Back presses are forwarded to the same parent, so this fragment has to be hosted as
 * its child.
 */
package com.zalvafen.ahgbjyv2.fragment.offline;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.model.CourseChapter;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class OfflineSubCourseFragment extends BaseFragment {

    RecyclerView recyclerView;
    TextView descr;

    private RecyclerView.Adapter adapter=null;
    private List<CourseChapter> chapterlist=new ArrayList<>();
    /**
     * Type token built once and shared, so fastjson can parse the argument into a List of
     * CourseChapter even though generic types are erased at runtime.
     */
    static final Type type = new TypeReference<List<CourseChapter>>(){}.getType();
    String courseid;
    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.fragment_sub_course_offline, null);
        recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        descr=root.findViewById(R.id.descr);
        Bundle bundle = getArguments();
        // Precondition: the arguments bundle is present and holds "subcourse" as a JSON array of
        // chapter objects.
        String subcourse = bundle.getString("subcourse");
        courseid=bundle.getString("cid");

        // Replaces the initial empty list. The adapter reads this field directly, so it must be
        // assigned before the adapter counts items.
        chapterlist= JSONArray.parseObject(subcourse,type);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter=new SubCourseListAdapter();
        // The header text embeds the chapter count. For example, a parsed list of 12 chapters puts
        // 12 into the label.
        descr.setText("本课程共"+chapterlist.size()+"讲");
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);

        return root;
    }

    /**
     * Moves the playing highlight to the rows whose chapter id equals cid. Every tracked row goes
     * back to the default color first, then the matching rows get the highlight color. It does
     * nothing before onCreateView has created the adapter, and it restyles only rows whose holders
     * already exist.
     */
    public void updateStyle(String cid){
        if(adapter!=null&&adapter instanceof SubCourseListAdapter){
            ((SubCourseListAdapter)adapter).resetstyle();
            ((SubCourseListAdapter)adapter).markPlaying(cid);
        }
    }
    public static BaseFragment newInstance(Bundle bundle){
        OfflineSubCourseFragment fragment=new OfflineSubCourseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected boolean handlerBackPress() {
        // Delegates to the parent's stopall and returns its result as this fragment's back-press
        // answer. The cast requires the parent fragment to be an OfflinePlayCourseFragment.
        return  ((OfflinePlayCourseFragment)getParentFragment()).stopall();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * List adapter that also keeps each holder it creates, so styling can be applied across rows
     * without rebinding them.
     */
    public class SubCourseListAdapter extends RecyclerView.Adapter<SubCourseListAdapter.SubCourseViewItem> {
        /**
         * Grows by one for each holder created. Because getItemViewType returns the position,
         * holders are pooled per position, so this typically holds one holder for each row shown
         * so far.
         */
        List<SubCourseViewItem> list=new ArrayList<>();
        @Override
        public SubCourseListAdapter.SubCourseViewItem onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subcourselist, parent, false);
            final SubCourseViewItem viewHolder = new SubCourseViewItem(view);

            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                ((OfflinePlayCourseFragment)getParentFragment()).playSubCourse(viewHolder.cid);
                    // Order matters: clearing all tracked rows first and then coloring this one
                    // leaves only this row highlighted.
                    resetstyle();

                    viewHolder.chaptername.setTextColor(Color.parseColor("#FE6D4B"));
                }
            });
            list.add(viewHolder);
            return viewHolder;
        }
        /**
         * Restores every tracked row to bold text in the default translucent black. The typeface
         * is bold in both states, so only the color marks the playing row.
         */
        public void resetstyle(){
            for(SubCourseViewItem item:list){
                item.chaptername.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                item.chaptername.setTextColor(Color.parseColor("#B2000000"));
            }
        }
        public void  markPlaying(String cid){
            for(SubCourseViewItem item:list){
                // Compares against the id stored at bind time. Several rows sharing the same id
                // would all be highlighted.
                if(item.cid.equals(cid)){
                    item.chaptername.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    item.chaptername.setTextColor(Color.parseColor("#FE6D4B"));
                }
            }
        }
        @Override
        public void onBindViewHolder(SubCourseListAdapter.SubCourseViewItem holder, int position) {
            CourseChapter course = chapterlist.get(position);
            holder.chaptername.setText(course.getName());
            holder.cid=course.getId();
            holder.courselen.setText("时长:"+DateTimeUtils.formattime(course.getLearntime()));
            holder.studylen.setText("已学:"+DateTimeUtils.formattime(course.getStudylen()));
            // Percent arrives as text and must be a plain integer string such as "75"; parseInt
            // throws NumberFormatException otherwise.
            holder.progressBar.setProgress(Integer.parseInt(course.getPercent()));
            holder.xf.setText("学时:"+course.getCredit());
        }

        @Override
        public int getItemCount() {
            return chapterlist.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes every row its own view type. RecyclerView then reuses a
            // holder only for the same position and never rebinds it to a different chapter, which
            // keeps the tracked holders in list aligned with their rows.
            return position;
        }

        public class SubCourseViewItem extends RecyclerView.ViewHolder {
            View selfview;
            TextView chaptername;
            String cid;
            NumberProgressBar progressBar;
            TextView studylen;
            TextView courselen;
            TextView xf;
            public SubCourseViewItem(View itemView) {
                super(itemView);
                selfview=itemView;
                chaptername=itemView.findViewById(R.id.chaptername);
                progressBar=itemView.findViewById(R.id.pb);
                studylen=itemView.findViewById(R.id.studylen);
                courselen=itemView.findViewById(R.id.len);
                xf=itemView.findViewById(R.id.xf);
            }
        }
    }

    /**
     * Grid variant that shows only the name and progress. A tap shows a loading tip, starts
     * playback through the parent, highlights this row without clearing the others, and dismisses
     * the tip 1500 ms later.
     */
    public class SubCourseGridAdapter extends RecyclerView.Adapter<SubCourseGridAdapter.SubCourseViewItem> {
        @Override
        public SubCourseGridAdapter.SubCourseViewItem onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subcoursegrid, parent, false);
            final SubCourseViewItem viewHolder = new SubCourseViewItem(view);

            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final QMUITipDialog tipDialog = new QMUITipDialog.Builder(getActivity())
                            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                            .setTipWord("正在加载...")
                            .create();
                    tipDialog.show();
                    ((OfflinePlayCourseFragment)getParentFragment()).playSubCourse(viewHolder.cid);
                    viewHolder.chaptername.setTextColor(Color.parseColor("#FE6D4B"));
                    // The dismissal is posted on the row view, and the delay is fixed rather than
                    // tied to when playback actually starts.
                    viewHolder.selfview.postDelayed(new Runnable() {
                        public void run() {
                            tipDialog.dismiss();
                        }
                    }, 1500);

                }
            });
            return viewHolder;
        }


        @Override
        public void onBindViewHolder(SubCourseGridAdapter.SubCourseViewItem holder, int position) {
            CourseChapter course = chapterlist.get(position);
            holder.chaptername.setText(course.getName());
            holder.cid=course.getId();
            // The same integer-string rule as in the list adapter applies to percent here.
            holder.progressBar.setProgress(Integer.parseInt(course.getPercent()));
        }

        @Override
        public int getItemCount() {
            return chapterlist.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public class SubCourseViewItem extends RecyclerView.ViewHolder {
            View selfview;
            TextView chaptername;
            String cid;
            NumberProgressBar progressBar;
            public SubCourseViewItem(View itemView) {
                super(itemView);
                selfview=itemView;
                chaptername=itemView.findViewById(R.id.chaptername);
                progressBar=itemView.findViewById(R.id.pb);
            }
        }
    }
}
