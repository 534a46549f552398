/*
 * Lists courses cached for offline use, resumes their unfinished downloads, shows per-course
 * progress, and lets the user open or delete a course. loadData reads pending task ids from
 * SQLiteDB and restarts, on WiFi, any task that FileDownloader is not already holding, rebuilding
 * it from the JSON saved under downloadinfo. It then reloads the course rows. Progress reaches
 * OffLineCourseAdapter.updateUI through the callback registered on the CourseDownLoadListener
 * singleton. updateUI maps the task tag to a course id through downloadstatus and finds that
 * course's row among the adapter's holders. Row details come from course.dat in each course's
 * download folder. The callback is stopped when leaving through either back path, and the database
 * is closed on back press and on destroy.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadList;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.squareup.picasso.Picasso;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.fragment.offline.OfflinePlayCourseFragment;
import com.zalvafen.ahgbjyv2.helper.ProgressCallback;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.utils.DateTimeUtils;
import com.zalvafen.ahgbjyv2.utils.FileUtils;
import com.zalvafen.ahgbjyv2.utils.NetWork;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;
import com.zalvafen.ahgbjyv2.utils.Utils;
import com.zalvafen.ahgbjyv2.widget.CourseDownLoadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OffLineCourseFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private QMUIEmptyView emptyView;
    OffLineCourseAdapter adapter;
    SQLiteDB db;
    QMUITopBar mTopBar;
    /**
     * The scroll listener keeps this current: true when the list is at rest, false while dragging
     * or settling.
     */
    boolean isIdle = false;
    /**
     * Rows from getAllOfflineCourse; binding reads their id and ok keys, and ok "1" marks a fully
     * cached course.
     */
    List<Map<String, String>> offlinecourses = new ArrayList<>();
    /**
     * Pending download tasks from loadALLTaskId, each with tid and cid keys; getCourseIdByTask and
     * gettaskId search it to connect tasks with courses.
     */
    List<Map<String, String>> downloadstatus = new ArrayList<>();
    /**
     * Folder holding one JSON file per task id, named by that id, with the path, url and tag
     * needed to rebuild the task.
     */
    final String downloadinfo = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "ahgb" + File.separator + "downloadinfo" + File.separator;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null) db.close();
    }

    @Override
    protected boolean handlerBackPress() {
        if (db != null) db.close();
        // Stops progress callbacks before leaving, so the shared listener no longer calls into
        // this fragment's adapter.
        CourseDownLoadListener.get().stopCallback();
        return false;
    }

    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.fragment_offline, null);
        recyclerView = root.findViewById(R.id.recyclerView);
        mTopBar = root.findViewById(R.id.topbar);
        emptyView = root.findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(root.getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE: //空闲状态
                        isIdle = true;
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:  //滚动状态
                        isIdle = false;
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:  //惯性滚动
                        isIdle = false;
                        break;
                    default:
                        break;
                }
            }
        });

        adapter = new OffLineCourseAdapter();
        recyclerView.setAdapter(adapter);
        initTopBar();
        // Progress from every task started with CourseDownLoadListener.get() is routed to the
        // adapter. It is registered before loadData so that tasks restarted there report to this
        // screen.
        CourseDownLoadListener.get().setCallBack(new ProgressCallback() {
            @Override
            public void updateProgress(int tag, int soFarBytes, int totalBytes) {
                adapter.updateUI(tag, soFarBytes, totalBytes);
            }
        });
        loadData();
        int type = NetWork.checkNetWorkType(getContext());
        // Each task is created with setWifiRequired(true), so on network type 2 the user is told
        // downloads need WiFi.
        if (type == 2)
            ToastUtils.showToastLong("请连接WIFI，离线缓存仅支持WIFI环境下载");
        return root;
    }

    /**
     * Builds a download task but does not start it. The Referer header depends on whether ".flv"
     * appears past the first character of the URL. savepath is treated as a file path rather than
     * a directory (false), and the tag is what later comes back as the progress tag. The task
     * allows up to 500 progress callbacks, sets 500 as the minimum speed-update interval, and
     * requires WiFi.
     */
    private BaseDownloadTask downloadFile(String savepath, String purl, String tag) {
        String referer = "http://lms.example/data/course/57c597f3-c344-4f6d-94e1-9709d7e7ff02/zj1369/study.html";
        if (purl.indexOf(".flv") > 0)
            referer = "http://lms.example/Tools/VPlayer.swf";
        BaseDownloadTask task = FileDownloader.getImpl().create(purl)
                .addHeader("Referer", referer)
                .setPath(savepath, false)
                .setTag(tag)
                .setCallbackProgressTimes(500)
                .setMinIntervalUpdateSpeed(500)
                .setWifiRequired(true);
        return task;
    }


    private void loadData() {
        if (db == null)
            db = new SQLiteDB(getContext());
        // downloadstatus is replaced rather than appended to, so the task-to-course lookups match
        // the database after each reload.
        downloadstatus.clear();
        downloadstatus.addAll(db.loadALLTaskId());
        // A network-state toast is shown only when some task is still pending.
        if (downloadstatus.size() > 0) {
            int type = NetWork.checkNetWorkType(getContext());
            if (type==0) {
                ToastUtils.showToastLong("请连接网络，APP将自动开始离线缓存");
            }else if (type == 2)
                ToastUtils.showToastLong("请连接WIFI，离线缓存仅支持WIFI环境下载");
            else
                ToastUtils.showToastLong("正在为您离线缓存");
        }
        // A task still present in FileDownloadList is left running. Any other task is rebuilt from
        // its saved JSON and started only when the network type is 1. An empty status file, a
        // non-numeric tid or bad JSON produces a toast, and the loop moves on to the next task.
        for (Map<String, String> map : downloadstatus) {
            String tid = map.get("tid");
            try {
                if (FileDownloadList.getImpl().get(Integer.parseInt(tid)) == null) {
                    String taskstatus = Utils.readFile(downloadinfo + tid, "UTF-8");
                    if ("".equals(taskstatus)) {
                        ToastUtils.showToastLong("缓存文件损坏，请重新下载.");
                        continue;
                    }
                    int ntype = NetWork.checkNetWorkType(getContext());
                    if (ntype==1) {
                        JSONObject jsonObject = JSONObject.parseObject(taskstatus);
                        BaseDownloadTask task = downloadFile(jsonObject.getString("path"), jsonObject.getString("url"), jsonObject.getString("tag"));
                        try {
                            // reuse prepares the task for another start; a failure here is printed
                            // and the start is still attempted.
                            task.reuse();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        task.setListener(CourseDownLoadListener.get());
                        task.start();
                    }
                }
            }catch (Exception e){
                ToastUtils.showToastLong("缓存文件损坏，请重新下载.");
                e.printStackTrace();
            }
        }
        // Rows are reloaded after the restarts; the delete dialog also calls this method to
        // refresh the list.
        offlinecourses.clear();
        offlinecourses.addAll(db.getAllOfflineCourse());
        adapter.notifyDataSetChanged();
        // With no stored course, the empty view is shown.
        if (offlinecourses.size() == 0)
            emptyView.setVisibility(View.VISIBLE);
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View selfview;
        TextView vk, coursename, szly, kclx, xxrs, fbxjtxt;
        QMUIRadiusImageView imageView;
        ImageView deleteall;
        NumberProgressBar pb;
        String id;
        /**
         * Boxed copy of the row's ok value, set on bind; updateUI sets it to 1 when a course's
         * last task finishes, which unlocks the click.
         */
        Integer ok;

        public ItemViewHolder(View itemView) {
            super(itemView);
            selfview = itemView;
            vk = itemView.findViewById(R.id.vk);
            imageView = itemView.findViewById(R.id.courseImage);
            coursename = itemView.findViewById(R.id.coursename);
            szly = itemView.findViewById(R.id.szly);
            kclx = itemView.findViewById(R.id.kclx);
            xxrs = itemView.findViewById(R.id.xxrs);
            deleteall = itemView.findViewById(R.id.deleteall);
            pb = itemView.findViewById(R.id.pb);
            fbxjtxt = itemView.findViewById(R.id.fbxjtxt);
        }
    }

    /**
     * Every holder created is kept in holders, so updateUI can find a course's row by id instead
     * of by position.
     */
    private class OffLineCourseAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        List<ItemViewHolder> holders = new ArrayList<>();

        @Override
        public ItemViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.offline_course_item, viewGroup, false);
            ItemViewHolder item = new ItemViewHolder(view);
            item.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row opens only when ok is 1 and its progress bar is hidden. A visible vk
                    // label selects OfflineVKFragment; otherwise OfflinePlayCourseFragment is
                    // opened with ztb 0. Either one replaces this fragment.
                    if (item.ok == 1) {
                        if (item.pb.getVisibility() == View.GONE) {
                            if (item.vk.getVisibility() == View.VISIBLE) {
                                Bundle bundle = new Bundle();
                                bundle.putString("cid", item.id);
                                startFragmentAndDestroyCurrent(OfflineVKFragment.newInstance(bundle));
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("cid", item.id);
                                bundle.putInt("ztb", 0);
                                startFragmentAndDestroyCurrent(OfflinePlayCourseFragment.newInstance(bundle));
                            }
                        }
                    } else
                        ToastUtils.showToast("请稍后，缓存未完成");
                }
            });
            item.deleteall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(getContext())
                            .setTitle("是否删除")
                            .setMessage("删除后课程不能离线播放，是否要删除?");
                    builder.addAction("取消", new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog dialog, int index) {
                            dialog.dismiss();
                        }
                    });
                    builder.addAction("删除", new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog dialog, int index) {
                            // Order of deletion: the offline row, then each of the course's tasks
                            // is cleared (errors printed and skipped), then the task rows, then
                            // the folder, then the list is reloaded. gettaskId reads
                            // downloadstatus, so it has to run before loadData refreshes it.
                            String savePath = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "ahgb" + File.separator + item.id + File.separator;
                            SQLiteDB db = new SQLiteDB(getContext());
                            db.deleteOffline(item.id);
                            List<String> ids = gettaskId(item.id);
                            for (String tid : ids) {
                                try {
                                    FileDownloader.getImpl().clear(Integer.parseInt(tid), savePath);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            db.deleteofflineTask(item.id);
                            FileUtils.deleteDirectory(new File(savePath));
                            loadData();
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });
            holders.add(item);
            return item;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int i) {

            Map<String, String> value = offlinecourses.get(i);
            String cid = value.get("id");
            String ok = value.get("ok");
            // parseInt throws if ok is null or not numeric; the value "1" also hides the progress
            // bar and shows the finished text.
            holder.ok = Integer.parseInt(ok);
            holder.id = cid;
            if ("1".equals(ok)) {
                holder.fbxjtxt.setText("缓存成功");
                holder.pb.setVisibility(View.GONE);
            } else
                holder.fbxjtxt.setText("进度:");
            String coursepath = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "ahgb" + File.separator + cid + File.separator;
            File file = new File(coursepath + "course.dat");
            // Without course.dat, only the name gets a placeholder; the other views keep whatever
            // a previous bind set.
            if (!file.exists()) {
                holder.coursename.setText("课程信息读取中");
            } else {
                String result = Utils.readFile(coursepath + "course.dat", "UTF-8");
                CourseDetail course = JSONObject.parseObject(result, CourseDetail.class);
                String coursename = course.getName();
                // Only type 0 and type 1 set the course kind; any other value leaves kclx
                // unchanged.
                if (course.getType() == 0)
                    holder.kclx.setText("选修");
                else if (course.getType() == 1)
                    holder.kclx.setText("必修");
                // vk is shown only for a non-null, non-zero microcourse value, and this visibility
                // also decides which fragment a click opens.
                if (course.getMicrocourse() != null) {
                    if (course.getMicrocourse() == 0) {
                        holder.vk.setVisibility(View.GONE);
                    } else {
                        holder.vk.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.vk.setVisibility(View.GONE);
                }
                holder.coursename.setText(coursename);
                holder.xxrs.setText(DateTimeUtils.formattime(course.getLearntime()));
                holder.szly.setText(course.getTeacher());
                // The cover image is loaded from courseimg.png in the same course folder.
                Picasso.get().load("file://" + coursepath + "courseimg.png").into(holder.imageView);
            }
        }

        @Override
        public int getItemCount() {
            return offlinecourses.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Giving each position its own view type means RecyclerView recycles a holder only
            // into the same position.
            return position;
        }

        /**
         * Linear search over every holder ever created; returns the first one whose id equals
         * courseid, or null.
         */
        private ItemViewHolder getholder(String courseid) {
            for (ItemViewHolder holder : holders) {
                if (holder.id.equals(courseid))
                    return holder;
            }
            return null;
        }

        /**
         * soFarBytes and totalBytes both -1 signal a task's completion; the row is marked done once
         * the course has no unfinished task left. Otherwise both values are scaled down by 100: 52,428,800 of total with 10,485,760 so far
         * gives max 524,288 and progress 104,857, the same 20%.
         */
        public void updateUI(int tag, int soFarBytes, int totalBytes) {
            // The tag is the task id as a string, looked up in downloadstatus; a task missing from
            // that list yields null and the row is left alone.
            String courseid = getCourseIdByTask(String.valueOf(tag));
            if (soFarBytes == -1 && totalBytes == -1) {
                // The database is reread because a finished task may already be gone from it. If
                // any pending task still carries this cid, the course is incomplete and the row
                // stays as it is.
                for (Map<String, String> map : db.loadALLTaskId()) {
                    if (map.get("cid").equals(courseid)) return;
                }
                if (courseid != null) {
                    ItemViewHolder holder = getholder(courseid);
                    if (holder != null) {
                        holder.fbxjtxt.setText("缓存成功");
                        holder.pb.setVisibility(View.GONE);
                        holder.ok = 1;
                    }
                }
            } else {
                if (courseid != null) {
                    ItemViewHolder holder = getholder(courseid);
                    if (holder != null) {
                        // A row whose bar was hidden is switched back into progress mode before
                        // the values are set.
                        if (holder.pb.getVisibility() == View.GONE) {
                            holder.pb.setVisibility(View.VISIBLE);
                            holder.fbxjtxt.setText("进度:");
                        }
                        int max = totalBytes / 100;
                        int progress = soFarBytes / 100;
                        holder.pb.setMax(max);
                        holder.pb.setProgress(progress);
                    }
                }
            }
        }
    }

    public static BaseFragment newInstance() {
        OffLineCourseFragment fragment = new OffLineCourseFragment();
        return fragment;
    }

    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CourseDownLoadListener.get().stopCallback();
                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    /**
     * Returns the cid of the first entry whose tid equals tag, or null when none matches.
     */
    private String getCourseIdByTask(String tag) {
        String cid = null;
        for (Map<String, String> map : downloadstatus) {
            String tid = map.get("tid");
            if (tid.equals(tag)) {
                cid = map.get("cid");
                break;
            }
        }
        return cid;
    }

    /**
     * Only the part of cid before the first "_" is compared, so entries with cid "abc_1" and
     * "abc_2" both yield their tid for course "abc".
     */
    private List<String> gettaskId(String courseid) {
        List<String> ids = new ArrayList<>();
        for (Map<String, String> map : downloadstatus) {
            String cid = map.get("cid");
            String[] result = cid.split("_");
            if (result.length > 0 && courseid.equals(result[0])) {
                ids.add(map.get("tid"));
            }
        }
        return ids;
    }

}
