/*
 * Acts as one shared listener for FileDownloader tasks. It logs each state, passes byte progress
 * to one optional ProgressCallback and, on completion, marks the task done in SQLiteDB and deletes
 * any saved failure info. On error it writes the task's url, tag, filename and path as JSON to a
 * file named after the task id under a downloadinfo folder, and completed removes the same file.
 * All tasks share the single callback field.
 */
package com.zalvafen.ahgbjyv2.widget;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.zalvafen.ahgbjyv2.AhgbjyApplication;
import com.zalvafen.ahgbjyv2.db.SQLiteDB;
import com.zalvafen.ahgbjyv2.helper.ProgressCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class CourseDownLoadListener extends FileDownloadListener {
    /**
     * Built eagerly once, so every task that uses get() shares the same listener and the same
     * callback.
     */
    private static final CourseDownLoadListener ourInstance = new CourseDownLoadListener();

    public static CourseDownLoadListener get() {
        return ourInstance;
    }



    private CourseDownLoadListener() {
    }

    /**
     * Holds one callback at a time; setCallBack replaces any earlier one and stopCallback clears
     * it, hence the null checks before each use.
     */
    private ProgressCallback progressCallback ;

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        System.out.println("pending " + task.getId()+ "soFarBytes  ----"+soFarBytes+" totalBytes ----"+totalBytes);
    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        if (progressCallback!=null){
            progressCallback.updateProgress(task.getId(),soFarBytes,totalBytes);
        }

        System.out.println("progress " + task.getId() + "soFarBytes  ----"+soFarBytes+" totalBytes ----"+totalBytes);
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        SQLiteDB mySqLiteDB = new SQLiteDB(AhgbjyApplication.getContext());
        // The record key is the tag's part before the first underscore, e.g. tag "42_video" gives
        // "42", along with the task id.
        mySqLiteDB.updateComplete(String.valueOf(task.getTag()).split("_")[0],task.getId());
        mySqLiteDB.close();
        if (progressCallback!=null){
            // The pair -1, -1 tells the callback the download finished, which real byte counts
            // never give.
            progressCallback.updateProgress(task.getId(),-1,-1);
        }

        try {
            // This path must match the one built in error(), or the stale failure file would not
            // be found and deleted.
            String fd_path = FileDownloadUtils.getDefaultSaveRootPath()+ File.separator+"ahgb"+File.separator+"downloadinfo"+File.separator;
            String url_download = fd_path+task.getId();
            File url_file = new File(url_download);
            if (url_file.exists()){
                url_file.delete();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        System.out.println("paused " + task.getId() + "soFarBytes  ----"+soFarBytes+" totalBytes ----"+totalBytes);
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        System.out.println("error " + task.getId()+e.toString());
        //写入下载信息缓存
        String fd_path = FileDownloadUtils.getDefaultSaveRootPath()+ File.separator+"ahgb"+File.separator+"downloadinfo"+File.separator;
        File path = new File(fd_path);
        if (!path.exists()){
            // Creates the folder tree the first time a download fails.
            path.mkdirs();
        }

        String url_download = fd_path+task.getId();

        File url_file = new File(url_download);
        Log.d("cache","下载出错，缓存信息 ");
        Map<String,String> info = new HashMap<>();
        info.put("url", task.getUrl());
        // The tag must be non-null here, unlike in completed, which goes through String.valueOf.
        info.put("tag", task.getTag().toString());
        info.put("filename", task.getFilename());
        info.put("path", task.getPath());

        try {
            // Overwrites any earlier file for the same task id, so only the latest failure's info
            // is kept.
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(url_file),"UTF-8");
            out.write(JSONObject.toJSONString(info));
            out.close();;
        } catch (FileNotFoundException ee) {
            ee.printStackTrace();
        } catch (IOException ioe){
            ioe.printStackTrace();
        }
    }

    @Override
    protected void warn(BaseDownloadTask task) {
        System.out.println("warn " + task.getId());
    }

    /**
     * Registers the receiver for progress updates from all tasks.
     */
    public void setCallBack(ProgressCallback progressCallback){
        this.progressCallback = progressCallback;
    }

    public void stopCallback(){
        this.progressCallback = null;
    }
}
