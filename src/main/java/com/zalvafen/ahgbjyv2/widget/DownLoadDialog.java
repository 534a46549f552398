/*
 * Fetches a course's details from the server, lists the chapters not yet saved offline as checked
 * rows, and, when start is pressed, queues downloads of the course image and the chosen chapters'
 * media and documents into a folder for the course under the downloader's default root. loadData
 * fills cachedata, ids and downloadlist on the main thread; the row listeners edit ids;
 * startdownload reads all three. Each media or document URL is first checked with an asynchronous
 * HEAD request, and only reachable ones become tasks recorded in the database. A background thread
 * waits for those checks, starts the queue in order, writes course.dat listing the cached
 * chapters, records the course as offline and closes the dialog; mapping and loadData read
 * course.dat back later.
 */
package com.zalvafen.ahgbjyv2.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.model.CourseChapter;
import com.zalvafen.ahgbjyv2.model.CourseDetail;
import com.zalvafen.ahgbjyv2.model.CourseDocument;
import com.zalvafen.ahgbjyv2.model.CourseMedia;
import com.zalvafen.ahgbjyv2.model.DownLoadItemModel;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.FileUtils;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;
import com.zalvafen.ahgbjyv2.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class DownLoadDialog extends Dialog {

    RecyclerView recyclerView;
    QMUIRoundButton start;
    /**
     * Set true only when loadData finds every chapter already cached, just before it dismisses the
     * dialog.
     */
    boolean downloadok = false;
    /**
     * Set only by stopdownload.
     */
    boolean stop = false;
    /**
     * Shared client for the HEAD checks; their callbacks run on OkHttp's own threads, not the main
     * thread.
     */
    OkHttpClient client = new OkHttpClient();

    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    TextView coursename;
    /**
     * Course detail from the server; null until loadData succeeds, and startdownload refuses to
     * run while it is null.
     */
    CourseDetail cachedata = null;

    String courseid;
    /**
     * One row per chapter not yet cached, in server order; backs the adapter.
     */
    List<DownLoadItemModel> downloadlist = new ArrayList<>();
    /**
     * Ids of the chapters currently chosen; loadData adds every listed chapter, and the row
     * listeners add or remove them.
     */
    Set<String> ids = new HashSet<>();
    private static final String TAG = "DownloadTask";

    /**
     * courseid may be null; onCreate then shows a toast and never loads, so the list stays empty.
     */
    public DownLoadDialog(Context context, String courseid) {
        super(context, R.style.activitydialog);
        this.courseid = courseid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and the adapter are set up before loadData, because its success callback writes to
        // coursename and the adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_dialog);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        //  使用线性布局
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLinearLayoutManager);
        adapter = new DownloadListAdapter();
        recyclerView.setAdapter(adapter);
        start = findViewById(R.id.start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startdownload();
            }
        });
        coursename = findViewById(R.id.coursename);
        // With no id, cachedata stays null, so pressing start only shows an error toast.
        if (courseid == null) {
            ToastUtils.showToastLong("离线数据出错，请通知管理员,谢谢");
            return;
        }

        loadData();

    }


    /**
     * 停止下载；并删除已下载文件
     */
    private void stopdownload() {
        stop = true;
        // pauseAll pauses every task of the downloader, not only this course's tasks.
        FileDownloader.getImpl().pauseAll();
        String coursesavepath = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "ahgb" + File.separator + courseid + File.separator;
        File file = new File(coursesavepath);
        file.delete();
    }

    /**
     * 开始下载
     */
    private void startdownload() {
        // Both checks must pass: the server data has loaded and at least one chapter is chosen.
        if (cachedata == null) {
            ToastUtils.showToast("离线数据错误，请取消缓存后重试.");
            return;
        }
        if (ids.size() == 0) {
            ToastUtils.showToast("请选择要离线观看的课程");
            return;
        }
        // The path ends with a separator so file names can be appended directly, e.g.
        // root/ahgb/42/ plus "a.mp4".
        String coursesavepath = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "ahgb" + File.separator + courseid + File.separator;
        // mediamap maps a chapter id to its absolute media URLs and docmap to its document list;
        // both are filled for all chapters, chosen or not.
        Map<String, List<String>> mediamap = new HashMap<>();
        LinkedList<String> keys = new LinkedList<>();
        Map<String, List<CourseDocument>> docmap = new HashMap<>();
        Map<String, String> chaperbaseurlmap = new HashMap<>();
        Log.d(TAG, "start build downdata");


        // Every task in this queue reports to the listener returned by
        // CourseDownLoadListener.get().
        FileDownloadQueueSet queueSet = new FileDownloadQueueSet(CourseDownLoadListener.get());
        List<BaseDownloadTask> tasklist = new ArrayList<>();

        // The course image is added to tasklist first, so it downloads before any chapter file.
        BaseDownloadTask courseimgtask = downloadFile(coursesavepath, "http://www.course-portal.example/resources/" + cachedata.getImgurl(), "courseimg.png");

        courseimgtask.setTag(courseid + "_courseimg");
        // One database helper is shared by all check callbacks and closed by the background thread
        // once they have all finished.
        SQLiteDB sqLiteDB = new SQLiteDB(getContext());
        tasklist.add(courseimgtask);
        for (CourseChapter chaper : cachedata.getChaper()) {
            List<String> medialist = new ArrayList<>();
            docmap.put(chaper.getId(), chaper.getCourseDocuments());
            for (CourseMedia media : chaper.getCourseMedia()) {
                // Media with no path is skipped and never downloaded.
                if (media.getMediapath() == null) {
                    System.out.println("ok");
                    continue;
                }
                if (media.getMediapath().startsWith("http") || media.getMediapath().startsWith("HTTP")) {
                    if (media.getMediapath().startsWith("http://") || media.getMediapath().startsWith("HTTP://") || media.getMediapath().startsWith("https://") || media.getMediapath().startsWith("HTTPS://")) {
                        medialist.add(media.getMediapath());
                    } else {
                        medialist.add("http://www.course-portal.example/resources/" + Utils.wrap(media.getMediapath()));
                    }

                } else {
                    medialist.add("http://www.course-portal.example/resources" + Utils.wrap(media.getMediapath()));
                }
            }


            chaperbaseurlmap.put(chaper.getId(), chaper.getBaseurl());

            keys.add(chaper.getId());
            mediamap.put(chaper.getId(), medialist);

        }
        // mapping loads the existing course.dat or builds a fresh header from cachedata; its
        // chapter list is replaced before it is written.
        CourseDetail cache = mapping(coursesavepath);
        LinkedList<CourseChapter> chapers = new LinkedList<>();

        final AtomicInteger sum = new AtomicInteger();
        final AtomicInteger answered = new AtomicInteger();
        for (CourseChapter chapter : cachedata.getChaper()) {
            // Chosen chapters are checked and downloaded; unchosen ones go to the else branch and
            // are kept only if course.dat already had them.
            if (ids.contains(chapter.getId())) {
                final String courseChaperId = chapter.getId();
                // Returns the chapter object from cachedata's own list, so replacing its media
                // list below also changes cachedata.
                final CourseChapter courseChaper = getCourseChapter(courseChaperId, cachedata);

                // On null the dialog closes and the background thread is never started.
                if (courseChaper == null) {
                    ToastUtils.showToast("离线失败，请通知管理员");
                    dismiss();
                    return;
                }


                // The saved file name comes only from the URL, so two URLs with the same file name
                // in one course map to the same local path.
                List<String> url_list = mediamap.get(courseChaperId);
                List<CourseDocument> docs = docmap.get(courseChaperId);

                // Filled later by the check callbacks and attached to the chapter at once, so
                // course.dat holds whatever they added before it is written, in reply order rather
                // than URL order.
                LinkedList<CourseMedia> localmedia = new LinkedList<>();
                for (String url : url_list) {

                    final String filename = FileUtils.getFileName(url);
                    // HEAD fetches only the headers, checking that the file is reachable without
                    // downloading its body.
                    Request request = new Request.Builder().url(url).head().build();
                    // sum counts HEAD probes sent; answered counts probes finished, whether they
                    // succeeded or failed.
                    sum.addAndGet(1);
                    client.newCall(request)
                            .enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    answered.addAndGet(1);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // Only a 200 reply to the HEAD probe creates a download task.
                                    // The file name comes from the URL, so the folder check keeps
                                    // the save path inside this course's folder. A failed or
                                    // non-200 probe leaves the file out of both the queue and
                                    // course.dat.
                                    // Callbacks run on several OkHttp threads at once: one at a time they add to
                                    // the list and use the shared database helper, which closes after each call.
                                    if (response.isSuccessful() && response.code() == 200 && isInsideCourseFolder(coursesavepath + filename)) synchronized (tasklist) {
                                        // Media files are saved directly in the course folder.
                                        BaseDownloadTask baseDownloadTask = downloadFile(coursesavepath, url, filename);
                                        // Tag is courseid + "_course" + file name, e.g.
                                        // "42_coursea.mp4".
                                        baseDownloadTask.setTag(courseid + "_course" + filename);

                                        tasklist.add(baseDownloadTask);
                                        System.out.println("TASKID ---" + baseDownloadTask.getId());
                                        // Stores the task id with status 0 under this course.
                                        sqLiteDB.insertofficeTask(courseid, baseDownloadTask.getId(), 0);

                                        CourseMedia courseMedia = new CourseMedia();
                                        // Only the bare file name is stored, so course.dat points
                                        // at files relative to the course folder.
                                        courseMedia.setMediapath(filename);
                                        localmedia.add(courseMedia);
                                    }
                                    answered.addAndGet(1);

                                }
                            });
                }
                courseChaper.setCourseMedia(localmedia);

                // Only document paths starting with "http" or "HTTP" are used; null and relative
                // paths are skipped, and unlike media they get no base URL.
                for (CourseDocument doc : docs) {
                    String docurl;
                    if (doc.getDocpath() != null && (doc.getDocpath().startsWith("http") || doc.getDocpath().startsWith("HTTP"))) {
                        docurl = doc.getDocpath();
                    } else {
                        docurl = null;
                    }
                    if (docurl == null) {
                        continue;
                    }
                    final String filename = FileUtils.getFileName(docurl);
                    Request request = new Request.Builder().url(docurl).head().build();
                    // Copied into a final local so the anonymous callback can capture it.
                    final String finalUrl = docurl;
                    sum.addAndGet(1);
                    client.newCall(request)
                            .enqueue(
                                    new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            answered.addAndGet(1);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            // No separator is placed between chapter id and file
                                            // name: chapter "c7" with "doc.pdf" saves as c7doc.pdf
                                            // inside the course folder. Documents are not added to
                                            // localmedia, so course.dat keeps the chapter's
                                            // document list as the server sent it.
                                            if (response.isSuccessful() && response.code() == 200 && isInsideCourseFolder(coursesavepath + courseChaper.getId() + filename)) synchronized (tasklist) {
                                                BaseDownloadTask baseDownloadTask = downloadFile(coursesavepath + courseChaper.getId(), finalUrl, filename);
                                                // Tag is courseid + "_img_" + chapter id + file
                                                // name.
                                                baseDownloadTask.setTag(courseid + "_img_" + courseChaper.getId() + filename);

                                                tasklist.add(baseDownloadTask);
                                                System.out.println("TASKID ---" + baseDownloadTask.getId());
                                                sqLiteDB.insertofficeTask(courseid, baseDownloadTask.getId(), 0);


                                            }
                                            answered.addAndGet(1);


                                        }
                                    });
                }
                // A chosen chapter is listed in server order, even if none of its files passed the
                // check.
                chapers.add(courseChaper);
            } else if (cache.getChaper() != null) {
                // keep chapters that were already cached but are not selected now
                for (CourseChapter cachedChapter : cache.getChaper()) {
                    // Matched by id; an unchosen chapter that course.dat never held is left out.
                    if (cachedChapter.getId().equals(chapter.getId())) {
                        chapers.add(cachedChapter);
                    }
                }
            }
        }


        ToastUtils.showToastLong("请稍后，正在处理中...");
        // Disabling start stops a second press from building and queuing a second set of tasks.
        start.setEnabled(false);

        // Runs on its own thread because the waits below would otherwise block the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // give the pending HEAD requests time to add their tasks, and wait for any still
                // unanswered after that
                try {
                    Thread.sleep(3000);
                    while (answered.get() < sum.get()) Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sqLiteDB.close();
                // Sequential mode downloads one task at a time in list order: the course image
                // first, then files in the order their checks replied.
                queueSet.downloadSequentially(tasklist);
                queueSet.start();
                //创建离线课程资源
                cache.setChaper(chapers);
                File file = new File(coursesavepath);
                if (!file.exists()) {
                    // The folder is created here because course.dat may be written before any
                    // download has created it.
                    file.mkdirs();
                }
                File file1 = new File(coursesavepath + "course.dat");
                Log.d("cache", "缓存列表信息 ");
                try {
                    // Written as UTF-8, the encoding mapping reads it with.
                    OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file1), "UTF-8");
                    writer.write(JSONObject.toJSONString(cache));
                    writer.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A new helper, as the shared one was closed above.
                SQLiteDB sqLiteDB = new SQLiteDB(getContext());
                // Records the course as offline; loadData's isoffline count reads this record next
                // time.
                sqLiteDB.insertOfficeline(cachedata.getName(), courseid, "", 0);

                dismiss();
            }
        }).start();
    }

    DownloadListAdapter adapter;


    /**
     * Builds a task without starting it; startdownload's queue set starts it. Paths with ".flv"
     * after the first character get the player page as Referer, all others the study page.
     */
    private BaseDownloadTask downloadFile(String filepath, String url, String filename) {
        String savepath = filepath + filename;
        String path = "http://lms.course-portal.example/data/course/57c597f3-c344-4f6d-94e1-9709d7e7ff02/zj1369/study.html";
        if (url.indexOf(".flv") > 0) {
            path = "http://lms.course-portal.example/Tools/VPlayer.swf";
        }

        int lmsindex = url.indexOf("lms.course-portal.example");
        // setPath with false treats savepath as a file, not a folder; progress is reported up to
        // 500 times, speed updates at most every 500 ms, and the task only downloads over Wi-Fi.
        return FileDownloader.getImpl()
                .create(url)
                .addHeader("Referer", path)
                .setPath(savepath, false)
                .setCallbackProgressTimes(500)
                .setMinIntervalUpdateSpeed(500)
                .setWifiRequired(true);
    }


    private boolean isInsideCourseFolder(String savepath) {
        try {
            // Canonical paths resolve "." and "..", so a file name like "../x" resolves outside
            // the folder and yields false.
            String base = new File(FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "ahgb" + File.separator + courseid).getCanonicalPath();
            String target = new File(savepath).getCanonicalPath();
            // Adding the separator keeps a sibling folder out: for course "42", ".../ahgb/42abc/x"
            // does not start with ".../ahgb/42/".
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            // If either path can't be resolved, the file is treated as outside and skipped.
            return false;
        }
    }

    /**
     * Linear search of the given detail's chapters; returns the first with a matching id, or null.
     */
    private CourseChapter getCourseChapter(String courseChaperId, CourseDetail cachedata) {
        for (CourseChapter chapter : cachedata.getChaper()) {
            if (chapter.getId().equals(courseChaperId)) {
                return chapter;
            }
        }
        return null;
    }

    private CourseDetail mapping(String savepath) {
        CourseDetail cache;
        File cachefile = new File(savepath + "course.dat");
        // An existing course.dat keeps the chapters cached earlier, which startdownload needs to
        // keep unchosen ones.
        if (cachefile.exists()) {
            String fielsjson = Utils.readFile(savepath + "course.dat", "UTF-8");
            cache = JSONObject.parseObject(fielsjson, CourseDetail.class);
        } else {
            // A new cache copies the header fields only; the chapter list is left for
            // startdownload to set.
            cache = new CourseDetail();
            cache.setCourseSchedule(cachedata.getCourseSchedule());
            cache.setLearntime(cachedata.getLearntime());
            cache.setName(cachedata.getName());
            cache.setPercent(cachedata.getPercent());
            cache.setScore(cachedata.getScore());
            cache.setSummary(cachedata.getSummary());
            cache.setTeacher(cachedata.getTeacher());
            cache.setType(cachedata.getType());
            cache.setMicrocourse(cachedata.getMicrocourse());
        }
        return cache;
    }


    private void loadData() {
        Map<String, String> body = new HashMap<>();
        JSONObject json = new JSONObject();
        json.put("appcustomeruuid", AppClient.APPUUID);
        json.put("cid", courseid);
        // The request value is a JWT signed for the app user, carrying the app id and course id,
        // valid for 10 * 60 * 1000 ms, i.e. 600000 ms or ten minutes.
        String jwt = JWTUtil.createJWT(AppClient.UID, json.toJSONString(), 10 * 60 * 1000L, null);
        body.put("requestvalue", jwt);
        // The call runs on an io thread and its result is delivered on the main thread, where the
        // views below can be changed.
        mCompositeSubscription.add
                (AppClient.getApiService().getCourseDetail(body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SubscriberCallBack<CourseDetail>() {

                            @Override
                            protected void onSuccess(CourseDetail data) {

                                cachedata = data;
                                coursename.setText(cachedata.getName());
                                Set<String> haveoffline = new HashSet<>();
                                SQLiteDB sqLiteDB = new SQLiteDB(getContext());
                                // A count above zero means the course was recorded offline before.
                                int offline = sqLiteDB.isoffline(courseid);
                                if (offline > 0) {
                                    String coursesavepath = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "ahgb" + File.separator + courseid + File.separator;
                                    File file = new File(coursesavepath + "course.dat");
                                    // If the record exists but course.dat is gone, the record is
                                    // removed and every chapter is listed again.
                                    if (!file.exists()) {
                                        sqLiteDB.deleteOffline(courseid);

                                    } else {
                                        String cacheinfo = Utils.readFile(coursesavepath + "course.dat");
                                        CourseDetail offdetail = JSONObject.parseObject(cacheinfo, CourseDetail.class);
                                        // Chapters already in course.dat go into haveoffline and
                                        // are left off the list.
                                        for (CourseChapter offchapters : offdetail.getChaper()) {
                                            haveoffline.add(offchapters.getId());
                                        }
                                    }
                                }

                                for (CourseChapter chapter : data.getChaper()) {
                                    if (haveoffline.contains(chapter.getId())) {
                                        continue;
                                    }
                                    DownLoadItemModel downLoadItemModel = new DownLoadItemModel();
                                    // Every listed chapter starts checked and is added to ids, so
                                    // by default all remaining chapters are chosen.
                                    downLoadItemModel.setChecked(true);
                                    ids.add(chapter.getId());
                                    downLoadItemModel.setName(chapter.getName());
                                    downLoadItemModel.setSubcid(chapter.getId());
                                    downloadlist.add(downLoadItemModel);

                                }
                                // Nothing left to cache: the dialog shows a toast and closes.
                                if (downloadlist.size() == 0) {
                                    ToastUtils.showToast("本课程所有章节已经缓存.");
                                    downloadok = true;
                                    dismiss();
                                }
                                adapter.notifyDataSetChanged();
                            }
                        })
                );
    }

    private class DownloadItem extends RecyclerView.ViewHolder {
        /**
         * Holds the chapter id set in onBindViewHolder; the listeners read it when an event fires.
         */
        String cousreid;
        View selfview;

        CheckBox checkBox;
        TextView subcoursename;

        public DownloadItem(View itemView) {
            super(itemView);
            this.selfview = itemView;
            checkBox = itemView.findViewById(R.id.item_cb);
            subcoursename = itemView.findViewById(R.id.item_name);
        }
    }

    private class DownloadListAdapter extends RecyclerView.Adapter<DownloadItem> {

        @Override
        public DownloadItem onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_dialog_item, parent, false);
            DownloadItem viewHolder = new DownloadItem(view);

            // Listeners are attached once per holder and read cousreid when they fire, so a
            // recycled holder acts on the chapter it shows now.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        ids.remove(viewHolder.cousreid);
                    } else {
                        ids.add(viewHolder.cousreid);
                    }

                }
            });
            // A row tap flips the checkbox; setChecked also fires the listener above with the same
            // change to ids, and a Set makes the repeated add or remove harmless.
            viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.checkBox.isChecked()) {
                        viewHolder.checkBox.setChecked(false);
                        ids.remove(viewHolder.cousreid);
                    } else {
                        ids.add(viewHolder.cousreid);
                        viewHolder.checkBox.setChecked(true);
                    }

                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(DownloadItem holder, int position) {
            holder.cousreid = downloadlist.get(position).getSubcid();
            // The listener is already attached, so this setChecked also brings ids in line with
            // the model's flag.
            holder.checkBox.setChecked(downloadlist.get(position).isChecked());
            holder.subcoursename.setText(downloadlist.get(position).getName());
        }

        @Override
        public int getItemCount() {
            return downloadlist.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }
}
