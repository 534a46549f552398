/*
 * Shows the chapter list of one course inside a parent LearnCourseFragment and passes chapter
 * taps, mode switches and back presses on to that parent. onCreateView reads the course figures,
 * the chapter JSON and the flags from the arguments. It then picks either a one-column list or,
 * above ten chapters, a two-column grid adapter, and both read the shared chapterlist. A
 * listen/watch toggle keeps its state in the button tag ("V" for listen, "A" for watch) and in
 * audioflag, which every chapter tap sends to the parent. After that the parent drives the
 * fragment through updateprogress, updatelisten, updateStyle, autoplaycourse and updatelistenbtn,
 * and most of these only reach the list adapter.
 */
package com.zalvafen.ahgbjyv2.fragment.course;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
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
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragment;
import com.zalvafen.ahgbjyv2.fragment.listen.Song;
import com.zalvafen.ahgbjyv2.model.CourseChapter;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;
import com.zalvafen.ahgbjyv2.utils.DeviceUtils;
import com.zalvafen.ahgbjyv2.utils.GzipUtils;
import com.zalvafen.ahgbjyv2.widget.DownLoadDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.subscriptions.CompositeSubscription;

public class SubCourseFragment extends BaseFragment {

    /**
     * Holds either a SubCourseListAdapter or a SubCourseGridAdapter and is set once in
     * onCreateView. It stays null until then, and the null checks in updatelisten and updateStyle
     * rely on that.
     */
    private RecyclerView.Adapter adapter = null;
    TextView descr, titleview, kcxsview, kcscView, kcpfview, xxrsview, listenstatus;
    RecyclerView recyclerView;
    /**
     * Both adapters read chapters from this list by position. updateprogress replaces the whole
     * list and then redraws.
     */
    private List<CourseChapter> chapterlist = new ArrayList<>();
    private CompositeSubscription mpaycs = new CompositeSubscription();
    /**
     * The anonymous TypeReference subclass captures the full generic type List<CourseChapter>, so
     * fastjson builds CourseChapter elements rather than plain JSON objects.
     */
    static final Type type = new TypeReference<List<CourseChapter>>() {
    }.getType();
    /**
     * The listenbtn tag carries the current mode: "V" while listen mode is on, "A" or no tag in
     * watch mode.
     */
    ImageButton listenbtn, cacheall, sharebtn;
    //控制听课是否播放
    private boolean audioflag = false;
    //服务端有音频的
    Set<String> hasmp3 = new HashSet<>();
    /**
     * Set from the "cid" argument in onCreateView. The share and download-all click handlers read
     * it only when clicked, which is after it is set.
     */
    String courseid;

    @Override
    protected View onCreateView() {
        // Inflating with a null root means the layout_* attributes of the root element are not
        // applied.
        View dialogview = LayoutInflater.from(getContext()).inflate(R.layout.fragment_sub_course, null);
        recyclerView = dialogview.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        listenstatus = dialogview.findViewById(R.id.listenstatus);
        listenbtn = dialogview.findViewById(R.id.listenbtn);
        sharebtn = dialogview.findViewById(R.id.sharebtn);
        kcscView = dialogview.findViewById(R.id.kcsc);
        kcxsview = dialogview.findViewById(R.id.kcxs);
        kcpfview = dialogview.findViewById(R.id.kcpf);
        xxrsview = dialogview.findViewById(R.id.xxrs);
        titleview = dialogview.findViewById(R.id.coursetitle);
        // getArguments() is dereferenced directly, so the fragment must be created with its
        // arguments, as newInstance does. A missing key gives null for the strings and 0 for the
        // numbers, so a missing xf is shown as "0.0".
        Bundle argument = getArguments();
        String xs = argument.getString("xs");
        String xxrs = argument.getString("xxrs");
        Float pf = argument.getFloat("pf");
        Double xf = argument.getDouble("xf");

        titleview.setText(argument.getString("title"));
        //课程学时 和 学员人数
        kcxsview.setText(String.valueOf(xf));
        kcscView.setText(xs);
        xxrsview.setText(xxrs);
        kcpfview.setText(String.valueOf(pf));
        sharebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The cast assumes the parent fragment is a LearnCourseFragment. Any other parent
                // throws ClassCastException here, and the same holds for every other
                // getParentFragment cast in this class.
                LearnCourseFragment mparentfragment = (LearnCourseFragment) getParentFragment();
                new QMUIDialog.MessageDialogBuilder(getContext())
                        .setTitle("课程分享")
                        .setMessage("是否分享课程\r\n" + mparentfragment.getCoursename() + "?")
                        .addAction("去分享", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                                //创建ClipboardManager对象
                                ClipboardManager clipboard =
                                        (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                //创建ClipData对象
                                String sharestr = "复制口令打开安徽干部教育在线app可查看["+mparentfragment.getCoursename()+"]"+GzipUtils.compress(""+Base64.encodeToString(courseid.getBytes(),Base64.DEFAULT));
                                ClipData clip = ClipData.newPlainText("Label",sharestr);
                                //添加ClipData对象到ClipboardManager中
                                clipboard.setPrimaryClip(clip);
                                new QMUIDialog.MessageDialogBuilder(getContext())
                                        .setTitle("课程分享")
                                        .setMessage("分享口令已生成,可以去分享了。")
                                        .addAction("关闭", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                // The share string is stored in AppClient.SHAREINFO
                                                // only when the user closes the confirmation dialog,
                                                // not at the moment the text is copied.
                                                AppClient.SHAREINFO=sharestr;
                                                dialog.dismiss();
                                            }
                                        }).show().setCancelable(false);

                            }
                        })
                        .addAction("取消", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                            }
                        })
                        .show().setCancelable(false);


            }
        });
        if (listenbtn.getTag() != null && listenbtn.getTag().equals("V")) {
            listenstatus.setText("听课模式");
        } else {
            listenstatus.setText("看课模式");
        }
        // Each tap flips the mode in a fixed order: tell the parent through switchaudio, update
        // the status text, icon and tag, then show or hide the per-chapter audio markers.
        // updatelistenbtn and the startup branch below run the same steps, but without the
        // switchaudio call.
        listenbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //监听改变状态
                LearnCourseFragment mparentfragment = (LearnCourseFragment) getParentFragment();
                // A tag of "V" means listen mode is currently on, so this branch switches to watch
                // mode.
                if (listenbtn.getTag() != null && listenbtn.getTag().equals("V")) {
                    audioflag = false;
                    mparentfragment.switchaudio(audioflag);
                    listenstatus.setText("当前:看课模式");
                    listenbtn.setImageResource(R.mipmap.listen);
                    listenbtn.setTag("A");
                    updatelisten(audioflag);
                } else {
                    audioflag = true;
                    mparentfragment.switchaudio(audioflag);
                    listenstatus.setText("当前:听课模式");
                    listenbtn.setImageResource(R.mipmap.video);
                    listenbtn.setTag("V");
                    updatelisten(audioflag);
                }
            }
        });

        descr = dialogview.findViewById(R.id.descr);
        String subcourse = argument.getString("subcourse");
        courseid = argument.getString("cid");
        //是否显示听课的按钮
        Boolean showbtn = argument.getBoolean("show");
        // Only the button is hidden here. listenstatus stays visible, unlike showlistenbtn(false),
        // which hides both.
        if (!showbtn) {
            listenbtn.setVisibility(View.GONE);
        }

        //听课
        Boolean playing = argument.getBoolean("playing");
        // Both branches call updatelisten before the adapter is assigned below, so the
        // adapter-null guard skips it on this first pass. Both branches also overwrite the status
        // text set above.
        if (!playing) {
            audioflag = false;
            listenstatus.setText("当前:看课模式");
            listenbtn.setImageResource(R.mipmap.listen);
            listenbtn.setTag("A");
            updatelisten(audioflag);
        } else {
            audioflag = true;
            listenstatus.setText("当前:听课模式");
            listenbtn.setImageResource(R.mipmap.video);
            listenbtn.setTag("V");
            updatelisten(audioflag);
        }
        // Replaces the empty initial list with the chapters from the "subcourse" JSON. The adapter
        // choice below depends on this count.
        chapterlist = JSONArray.parseObject(subcourse, type);
        RecyclerView.LayoutManager layout;
        // More than 10 chapters switches to a two-column grid with the grid adapter.
        // autoplaycourse, updatelisten and updateStyle only act on the list adapter, so in grid mode
        // they do nothing.
        if (chapterlist.size() > 10) {
            layout = new GridLayoutManager(getContext(), 2);
            recyclerView.setLayoutManager(layout);
            adapter = new SubCourseGridAdapter();
        } else {
            layout = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layout);
            adapter = new SubCourseListAdapter();
        }
        // The count covers every parsed chapter. For example, 12 chapters puts 12 in this text and
        // also selects the grid layout.
        descr.setText("本课程共" + chapterlist.size() + "讲");
        //设置缓存
        cacheall = dialogview.findViewById(R.id.cachebtnall);
        cacheall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LearnCourseFragment mparentfragment = (LearnCourseFragment) getParentFragment();
                // Each click builds a new DownLoadDialog for this course id.
                final DownLoadDialog downLoadDialog = new DownLoadDialog(getActivity(), courseid);
                Window dialogWindow = downLoadDialog.getWindow();
                //对弹出框大小和位置进行调整
                dialogWindow.setGravity(Gravity.CENTER);
                WindowManager.LayoutParams m = dialogWindow.getAttributes();
                Point screensize = DeviceUtils.getScreenSize(getContext());
                //窗口的宽高设置//
                m.width = screensize.x - QMUIDisplayHelper.dp2px(getContext(), 200);
                m.height =screensize.y - QMUIDisplayHelper.dp2px(getContext(), 100);
                dialogWindow.setAttributes(m);

                downLoadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning false leaves the key event unconsumed, so the dialog's default
                        // back handling still runs after this explicit dismiss.
                        if (keyCode == KeyEvent.KEYCODE_BACK){
                           downLoadDialog.dismiss();
                        }
                        return false;
                    }
                });


                downLoadDialog.show();


            }
        });

        // The adapter is attached last, after chapterlist is filled, so the first layout pass sees
        // every chapter.
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
        return dialogview;
    }

    /**
     * Replaces the list with freshly parsed chapters and redraws everything, so onBindViewHolder
     * rereads each name, id and percent. adapter is dereferenced without a null check, so this
     * must not run before onCreateView.
     */
    public void updateprogress(String subcourse) {
        chapterlist = JSONArray.parseObject(subcourse, type);
        adapter.notifyDataSetChanged();
    }

    //用来控制听课按钮显示的
    public void showlistenbtn(boolean b) {
        // Uses views found in onCreateView, so it needs the fragment's view to exist already.
        if (b) {
            listenbtn.setVisibility(View.VISIBLE);
            listenstatus.setVisibility(View.VISIBLE);
        } else {
            listenbtn.setVisibility(View.GONE);
            listenstatus.setVisibility(View.GONE);
        }

    }

    //自动播放没有完成的
    public void autoplaycourse() {
        // In grid mode this does nothing and no chapter is started.
        if (adapter instanceof SubCourseListAdapter) {
            ((SubCourseListAdapter) adapter).autoplay();
        }
    }

    /**
     * Chapter ids of all the chapters the adapter shows, in their order.
     */
    public List<String> getitemindex() {
        // An empty chapter list gives an empty list, never null.
        List<String> stringList = new ArrayList<>();
        for (CourseChapter c : chapterlist) {
            stringList.add(c.getId());
        }
        return stringList;
    }

    //标注哪个目录有听课的功能
    public void updatelisten(boolean mflag) {
        // Listen mode turns markers on only for chapters that have audio. Watch mode hides every
        // marker.
        if (mflag) {
            //判断是否有对应监听的课程
            if (adapter != null) {
                // The audio set is filled from the parent's fetchSongs only while it is empty, so
                // later calls reuse the first result. If that result held no songs, the set stays
                // empty and fetchSongs runs again on the next call.
                if (hasmp3.size() == 0) {
                    LearnCourseFragment mparentfragment = (LearnCourseFragment) getParentFragment();
                    List<Song> list = mparentfragment.fetchSongs();
                    for (Song s : list) {
                        hasmp3.add(s.getCcid());
                    }
                }
                // showbyId only makes matching markers visible. Markers that are already visible
                // are never hidden by it.
                if (adapter instanceof SubCourseListAdapter) {
                    ((SubCourseListAdapter) adapter).showbyId();
                }
            }
        } else {
            //隐藏
            if (adapter != null && adapter instanceof SubCourseListAdapter) {
                ((SubCourseListAdapter) adapter).hiddenallListen();
            }
        }
    }

    /**
     * Clears every highlight, then highlights the row whose chapter id equals mid. An unknown id
     * leaves no row highlighted.
     */
    public void updateStyle(String mid) {
        if (adapter != null && adapter instanceof SubCourseListAdapter) {
            ((SubCourseListAdapter) adapter).resetstyle();
            ((SubCourseListAdapter) adapter).markPlaying(mid);
        }
    }

    //切换听课的标记
    public void updatelistenbtn() {
        // Skips calls that arrive before onCreateView has found the button. Unlike the button's
        // own click handler, this does not call switchaudio on the parent.
        if (listenbtn != null) {
            if (listenbtn.getTag() != null && listenbtn.getTag().equals("V")) {
                audioflag = false;
                listenstatus.setText("当前:看课模式");
                listenbtn.setImageResource(R.mipmap.listen);
                listenbtn.setTag("A");
                updatelisten(audioflag);
            } else {
                audioflag = true;
                listenstatus.setText("当前:听课模式");
                listenbtn.setImageResource(R.mipmap.video);
                listenbtn.setTag("V");
                updatelisten(audioflag);
            }

        }
    }

    /**
     * The Bundle must carry the keys that onCreateView reads: title, xs, xxrs, pf, xf, subcourse,
     * cid, show and playing.
     */
    public static BaseFragment newInstance(Bundle args) {
        SubCourseFragment fragment = new SubCourseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //是否处理返回事件
    @Override
    protected boolean handlerBackPress() {
        // Whether the back press is consumed depends entirely on the parent's stopall result.
        LearnCourseFragment mparentfragment = (LearnCourseFragment) getParentFragment();
        return mparentfragment.stopall();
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
     * This list adapter also keeps every view holder it creates. That lets the mode and highlight
     * methods restyle rows directly, without rebinding.
     */
    public class SubCourseListAdapter extends RecyclerView.Adapter<SubCourseListAdapter.SubCourseViewItem> {
        /**
         * Holds one entry per created holder, in creation order, and entries are never removed.
         * Each holder's cid is the chapter it was last bound to.
         */
        List<SubCourseViewItem> list = new ArrayList<>();

        @Override
        public SubCourseViewItem onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subcourselist, parent, false);
            final SubCourseViewItem viewHolder = new SubCourseViewItem(view);
            // A tap passes this row's chapter id and the current audioflag to the parent's
            // playSubCourse, then moves the highlight to this row alone.
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LearnCourseFragment mparentfragment = (LearnCourseFragment) getParentFragment();

                    //传递到父层的视图控制开始视频播放
                    mparentfragment.playSubCourse(viewHolder.cid, audioflag);

                    resetstyle();
                    viewHolder.chaptername.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    viewHolder.chaptername.setTextColor(Color.parseColor("#FE6D4B"));
                }
            });
            list.add(viewHolder);
            return viewHolder;
        }

        /**
         * Both states use bold, so only the colour marks the highlighted row.
         */
        public void resetstyle() {
            for (SubCourseViewItem l : list) {
                l.chaptername.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                l.chaptername.setTextColor(Color.parseColor("#B2000000"));
            }
        }

        public void hiddenallListen() {
            for (SubCourseViewItem l : list) {
                l.flagbtn.setVisibility(View.GONE);
            }
        }

        /**
         * A value of 1 hides every marker. Any other value shows them all, whether or not the
         * chapter is in hasmp3.
         */
        public void showitemflag(int showfalg) {
            if (showfalg == 1) {
                for (SubCourseViewItem l : list) {
                    l.flagbtn.setVisibility(View.GONE);
                }
            } else {
                for (SubCourseViewItem l : list) {
                    l.flagbtn.setVisibility(View.VISIBLE);
                }
            }

        }

        @Override
        public void onBindViewHolder(SubCourseViewItem subCourseViewItem, int i) {
            CourseChapter item = chapterlist.get(i);
            subCourseViewItem.chaptername.setText(item.getName());
            subCourseViewItem.cid = item.getId();
            // DateTimeUtils.formattime turns the chapter's learntime and studylen into display
            // text for the total length and the time already studied.
            subCourseViewItem.courselen.setText("时长:" + DateTimeUtils.formattime(item.getLearntime()));
            subCourseViewItem.studylen.setText("已学:" + DateTimeUtils.formattime(item.getStudylen()));
            // percent must be an integer string: "80" works, while "80.5" or null makes parseInt
            // throw.
            subCourseViewItem.progressBar.setProgress(Integer.parseInt(item.getPercent()));
            subCourseViewItem.xf.setText("学时:"+item.getCredit());

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return chapterlist.size();
        }

        public void markPlaying(String mcid) {
            //for 寻找匹配的item
            for (SubCourseViewItem l : list) {
                // Compares against the holder's cid, which is filled in at bind time, and stops at
                // the first match.
                if (l.cid.equals(mcid)) {
                    l.chaptername.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    l.chaptername.setTextColor(Color.parseColor("#FE6D4B"));
                    break;
                }
            }
        }

        public void showbyId() {
            for (SubCourseViewItem l : list) {
                if (hasmp3.contains(l.cid)) {
                    l.flagbtn.setVisibility(View.VISIBLE);
                }
            }

        }

        /**
         * Simulates a tap on the first held row, in holder creation order, whose bar is below 100,
         * so the same handler runs as for a user tap. If every row is at 100, nothing happens.
         */
        public void autoplay() {
            for (SubCourseViewItem l : list) {
                if (l.progressBar.getProgress() != 100) {
                    l.selfview.callOnClick();
                    break;
                }
            }
        }

        /**
         * Holds the row's views plus the chapter id that the click handler sends to the parent.
         */
        public class SubCourseViewItem extends RecyclerView.ViewHolder {
            View selfview;
            TextView chaptername;
            NumberProgressBar progressBar;
            TextView courselen, studylen;
            TextView xf;
            String cid;
            ImageView flagbtn;

            public SubCourseViewItem(View view) {
                super(view);
                selfview=view;
                chaptername = view.findViewById(R.id.chaptername);
                progressBar = view.findViewById(R.id.pb);
                //已学
                studylen = view.findViewById(R.id.studylen);
                //时长
                courselen = view.findViewById(R.id.len);
                //学时
                xf=view.findViewById(R.id.xf);

                flagbtn = view.findViewById(R.id.flagbtn);
            }
        }
    }

    /**
     * Grid adapter for long courses. Its tiles show only the name and progress, and its holders
     * are not tracked, so the highlight and audio-marker methods of the fragment never reach them.
     */
    public class SubCourseGridAdapter extends RecyclerView.Adapter<SubCourseGridAdapter.SubCourseViewItem> {

        @Override
        public SubCourseViewItem onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subcoursegrid, parent, false);
            final SubCourseViewItem viewHolder = new SubCourseViewItem(view);
            // The loading tip closes 1500 ms after the tap, on a timer posted to the tile view,
            // regardless of the parent's call. Unlike the list, other tiles keep any highlight
            // they were given earlier.
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final QMUITipDialog tipDialog = new QMUITipDialog.Builder(getActivity())
                            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                            .setTipWord("正在加载...")
                            .create();
                    tipDialog.show();
                    LearnCourseFragment mparentfragment = (LearnCourseFragment) getParentFragment();
                    viewHolder.chaptername.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    viewHolder.chaptername.setTextColor(Color.parseColor("#FE6D4B"));
                    mparentfragment.playSubCourse(viewHolder.cid, audioflag);
                    viewHolder.selfview.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tipDialog.dismiss();
                        }
                    }, 1500);
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(SubCourseViewItem subCourseViewItem, int i) {
            // Binds the same chapter fields as the list, minus lengths and credit. The same
            // integer-percent rule applies.
            CourseChapter item = chapterlist.get(i);
            subCourseViewItem.chaptername.setText(item.getName());
            subCourseViewItem.cid = item.getId();
            subCourseViewItem.progressBar.setProgress(Integer.parseInt(item.getPercent()));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return chapterlist.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public class SubCourseViewItem extends RecyclerView.ViewHolder {
            View selfview;
            TextView chaptername;
            NumberProgressBar progressBar;
            String cid;

            public SubCourseViewItem(View view) {
                super(view);
                selfview=view;
                chaptername = view.findViewById(R.id.chaptername);
                progressBar = view.findViewById(R.id.pb);
            }
        }
    }

}
