/*
 * Lists, adds and deletes the user's learning notes for a course, shown as a vertical timeline.
 * loadData builds a JSON payload from the app uuid, the course id and the parent
 * LearnCourseFragment's ccid. It passes the payload through JWTUtil.createJWT as the single
 * "requestvalue" parameter and calls notelist on the io scheduler, handling results on the main
 * thread. Saving a note from the dialog and deleting one with a long press each call their API and
 * then run loadData on success, so the list is rebuilt from the server response. Every request
 * subscription is collected in one CompositeSubscription, which onDestroy unsubscribes.
 */
package com.zalvafen.ahgbjyv2.fragment.course;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.github.vipulasri.timelineview.TimelineView;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragment;
import com.zalvafen.ahgbjyv2.model.Note;
import com.zalvafen.ahgbjyv2.model.OrderStatus;
import com.zalvafen.ahgbjyv2.model.TimeLineModel;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;
import com.zalvafen.ahgbjyv2.utils.VectorDrawableUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LearningNotesFragment extends BaseFragment {
    RecyclerView mRecyclerView;
    QMUIRoundButton savenote;
    QMUIRoundButton sxbtn;
    /**
     * Backing list handed to each new adapter; it is cleared and refilled on every load.
     */
    private List<TimeLineModel> mDataList = new ArrayList<>();
    private TimeLineAdapter mTimeLineAdapter;
    String courseid = null;

    public static BaseFragment newInstance(Bundle bundle) {
        LearningNotesFragment fragment = new LearningNotesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Collects each request subscription so onDestroy can cancel them together; in RxJava 1,
     * anything added after unsubscribe is unsubscribed immediately.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    private void loadData() {
        Map<String, String> noteparam = new HashMap<String, String>();
        JSONObject noteobj = new JSONObject();
        noteobj.put("appcustomeruuid", AppClient.APPUUID);
        noteobj.put("courseid", courseid);
        // The cast requires the parent fragment to be a LearnCourseFragment; any other parent
        // throws ClassCastException.
        noteobj.put("ccid", ((LearnCourseFragment) getParentFragment()).getccid());
        noteparam.put("requestvalue", JWTUtil.createJWT(AppClient.UID, noteobj.toJSONString(), 600000, null));
        mCompositeSubscription.add(AppClient.getApiService().notelist(noteparam)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<List<Note>>() {
                    @Override
                    protected void onSuccess(List<Note> list) {
                        // Clearing first keeps a reload from duplicating entries. Every note is
                        // given status COMPLETED, so onBindViewHolder takes its default marker
                        // branch for all of them.
                        mDataList.clear();
                        for (Note note : list) {
                            mDataList.add(new TimeLineModel(note.getContent(), note.getCreateDate(), OrderStatus.COMPLETED, note.getCourseid(), note.getCourseChapterid(), note.getId()));
                        }
                        // A fresh adapter is attached on each load, wrapping the same mDataList
                        // instance, instead of notifying the old adapter.
                        mTimeLineAdapter = new TimeLineAdapter(mDataList, true);
                        mRecyclerView.setAdapter(mTimeLineAdapter);
                    }
                })
        );
    }

    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_learning_notes, null);
        savenote = (QMUIRoundButton) view.findViewById(R.id.savenote);
        sxbtn = (QMUIRoundButton) view.findViewById(R.id.sxbtn);
        courseid = getArguments().getString("courseid");
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setHasFixedSize(true);

        // The first load runs when the view is created; the sxbtn button repeats the same request.
        loadData();
        sxbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        // Opens a dialog holding an edit text; only the save button sends anything.
        savenote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View promptsView = LayoutInflater.from(getContext()).inflate(R.layout.prompts, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setView(promptsView);

                final EditText userInput = (EditText) promptsView
                        .findViewById(R.id.editTextDialogUserInput);
                // The dialog is not cancelable, so it closes only through its two buttons.
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        LearnCourseFragment pf = (LearnCourseFragment) getParentFragment();
                                        Map<String, String> param = new HashMap<String, String>();
                                        JSONObject obj = new JSONObject();
                                        obj.put("appcustomeruuid", AppClient.APPUUID);
                                        // userdate goes out empty. The note text is not part of
                                        // the JSON payload; it is passed to saveNote as a separate
                                        // argument.
                                        obj.put("userdate", "");
                                        obj.put("courseid", courseid);
                                        obj.put("ccid", pf.getccid());
                                        param.put("requestvalue", JWTUtil.createJWT(AppClient.UID, obj.toJSONString(), 600000, null));
                                        mCompositeSubscription.add(AppClient.getApiService().saveNote(param, userInput.getText().toString())
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new SubscriberCallBack() {
                                                    @Override
                                                    protected void onSuccess(Object o) {
                                                        // After a successful save the whole list is fetched
                                                        // again, so the new note appears in server order.
                                                        loadData();
                                                    }
                                                })
                                        );
                                    }
                                }
                        )
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
        return view;
    }

    /**
     * Back press is delegated to the parent LearnCourseFragment's stopall.
     */
    @Override
    protected boolean handlerBackPress() {
        return ((LearnCourseFragment) getParentFragment()).stopall();
    }

    /**
     * Unsubscribing after super.onDestroy stops pending list, save and delete callbacks from
     * reaching views that are gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mCompositeSubscription.unsubscribe();
    }

    /**
     * Adapter that draws each TimeLineModel as one timeline row with a marker, an optional date
     * and the note text.
     */
    public class TimeLineAdapter extends RecyclerView.Adapter<TimeLineAdapter.TimeLineViewHolder> {
        private List<TimeLineModel> mFeedList;
        private boolean mWithLinePadding;
        private LayoutInflater mLayoutInflater;
        private Context mContext;

        /**
         * Besides the views, the holder keeps the bound note's id so the long-press delete can
         * send it.
         */
        public class TimeLineViewHolder extends RecyclerView.ViewHolder {
            TextView mDate;
            TextView mMessage;
            TimelineView mTimelineView;
            private String id;

            public TimeLineViewHolder(final View itemView, int viewType) {
                super(itemView);
                mTimelineView = (TimelineView) itemView.findViewById(R.id.time_marker);
                mMessage = (TextView) itemView.findViewById(R.id.text_timeline_title);
                mDate = (TextView) itemView.findViewById(R.id.text_timeline_date);
                // The view type tells the TimelineView which line segments to draw, so the first
                // and last rows can end the line.
                mTimelineView.initLine(viewType);
            }
        }

        public TimeLineAdapter(List<TimeLineModel> feedList, boolean withLinePadding) {
            mFeedList = feedList;
            mWithLinePadding = withLinePadding;
        }

        /**
         * The type depends on both position and item count, so rows get different line shapes
         * depending on where they sit in the list.
         */
        @Override
        public int getItemViewType(int position) {
            return TimelineView.getTimeLineViewType(position, getItemCount());
        }


        /**
         * mContext is captured here and reused later by onBindViewHolder for the marker drawables.
         */
        @Override
        public TimeLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            mContext = parent.getContext();
            mLayoutInflater = LayoutInflater.from(mContext);
            // Every row uses the line-padding layout, whatever its view type.
            View view = mLayoutInflater.inflate(R.layout.item_timeline_line_padding, parent, false);

            return new TimeLineViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(TimeLineViewHolder holder, int position) {
            TimeLineModel timeLineModel = mFeedList.get(position);
            // Chooses the marker from the status. INACTIVE gets a grey marker and ACTIVE a blue
            // one; any other status, including the COMPLETED set by loadData, gets the plain
            // marker tinted blue.
            if (timeLineModel.getStatus() == OrderStatus.INACTIVE) {
                holder.mTimelineView.setMarker(VectorDrawableUtils.getDrawable(mContext, R.drawable.ic_marker_inactive, android.R.color.darker_gray));
            } else if (timeLineModel.getStatus() == OrderStatus.ACTIVE) {
                holder.mTimelineView.setMarker(VectorDrawableUtils.getDrawable(mContext, R.drawable.ic_marker_active, R.color.app_color_blue));
            } else {
                holder.mTimelineView.setMarker(ContextCompat.getDrawable(mContext, R.drawable.ic_marker), ContextCompat.getColor(mContext, R.color.app_color_blue));
            }

            // getDate must not be null here. An empty date hides the date view; otherwise a
            // "yyyy-MM-dd HH:mm" value is reformatted as "hh:mm a, dd-MMM-yyyy".
            if (!timeLineModel.getDate().isEmpty()) {
                holder.mDate.setVisibility(View.VISIBLE);
                holder.mDate.setText(DateTimeUtils.parseDateTime(timeLineModel.getDate(), "yyyy-MM-dd HH:mm", "hh:mm a, dd-MMM-yyyy"));
            } else {
                holder.mDate.setVisibility(View.GONE);
            }
            // Recording the id on the holder lets the delete listener read the id of the note
            // currently bound to this row.
            holder.id = timeLineModel.getId();

            // The listener is replaced on every bind. holder.id is read only when the user
            // confirms, so a recycled holder deletes the note it was bound to last.
            holder.mMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("是否删除这条笔记");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Map<String, String> param = new HashMap<String, String>();
                            JSONObject obj = new JSONObject();
                            obj.put("appcustomeruuid", AppClient.APPUUID);
                            obj.put("id", holder.id);
                            param.put("requestvalue", JWTUtil.createJWT(AppClient.UID, obj.toJSONString(), 600000, null));
                            // After a successful delete the list is reloaded, which also rebuilds
                            // the adapter.
                            mCompositeSubscription.add(AppClient.getApiService().delnote(param)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new SubscriberCallBack() {
                                        @Override
                                        protected void onSuccess(Object o) {
                                            loadData();
                                        }
                                    })
                            );
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Returning false reports the long click as not consumed.
                    return false;
                }
            });
            holder.mMessage.setText(timeLineModel.getMessage());
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return (mFeedList != null ? mFeedList.size() : 0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
