/*
 * Keeps the app's own SQLite database through SQLiteOpenHelper, covering favourites, rated
 * courses, search keywords, offline downloads with their per-courseware tasks, saved playback
 * positions, the logged-in user and study time records. Each method opens the database itself and
 * closes it before returning, so no connection is held between calls. An offline course goes
 * through insertOfficeline, updateschedule and updateOffline, while insertofficeTask and
 * updateComplete track its tasks until the last one marks the course downloaded. A study record
 * goes through startTrace, stopTrace, getUploadList and finally uploadOK.
 */
package com.zalvafen.ahgbjyv2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalvafen.ahgbjyv2.network.AppClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLiteDB extends SQLiteOpenHelper {
    private static final String TAG = "CacheManager";

    ////////////数据库版本//////////
    public static final int DATABASE_VERSION =2;
    public static final String DATABASE_NAME = "ahgbjy.db";

    ////////////课程评分表///////////////
    public static final String COURSE_SCORE_TBL = "coursescore";
    public static final String COURSE_SCOURE_ID = "_id";
    public static final String COURSE_SCORE_CID = "cid";

    /**
     * Search keyword table, written by insertkw.
     */
    public static final String SEARCH_RESULT_TBL = "searchkeyword";
    public static final String SEARCH_RESULT_ID = "_id";
    public static final String SEARCH_RESULT_KW = "kw";

    /**
     * Favourite courses, one row per insertCourseFav call, keyed by an autoincrement _id rather
     * than by cid.
     */
    public static final String COURSE_FAV = "coursefav"; //课程收藏表
    public static final String COURSE_FAV_ID = "_id";
    public static final String COURSE_FAV_CID = "cid";

    /**
     * User table that holds at most one row, always written and read with _id 1.
     */
    public static final String USERINFO = "user_info"; //用户基本信息
    public static final String USERINFO_ID = "_id";
    public static final String APPUUID = "appuuid";
    public static final String APPUSERNAME ="username";
    public static final String APPDOMAINID = "domainid";
    public static final String APPUID = "uid";
    public static final String USERACCOUNT = "useraccount";

    /**
     * Saved playback positions. The key column ccid is the primary key, so each key has one row;
     * both key and position are stored as text.
     */
    public static final String VIDEO_POS = "video_pos";
    public static final String VIDEO_POS_CCID = "ccid";
    public static final String VIDEO_POS_POSTION ="pos";


    ///////////离线缓存表格/////////////////
    ///离线课程主表
    public static final String OFFLINE_COURSE = "course_offline";
    /**
     * The course id is the primary key of the offline course table, so the existence check in
     * insertOfficeline matches at most one row.
     */
    public static final String OFFLINE_COURSE_ID = "cid";
    /**
     * Download state of a course: 0 means still pending, which is what gettask selects, and
     * updateComplete sets it to 1 once every task is done.
     */
    public static final String OFFLINE_COURSE_DOWNLOADED = "downok";
    public static final String OFFLINE_COURSE_LOCALPATH = "lpath";
    public static final String OFFLINE_COURSE_URL = "url";
    /**
     * Written by updateschedule. The jd column below is set to 0 on insert and no method here
     * changes it afterwards.
     */
    public static final String OFFLINE_COURSE_SCHEDULE = "schedule";
    public static final String OFFLINE_COURSE_PROGRESS = "jd";
    public static final String OFFLINE_COURSE_NAME = "cname";

    /**
     * Each row links one course id to one download task id, with flag 0 until updateComplete sets
     * it to 1.
     */
    public static final String OFFLINE_TASK = "offline_task"; //课程cid ---->> 多个课件taskid
    public static final String OFFLINE_ID = "_id";
    public static final String OFFLINE_CID = "cid";
    public static final String OFFLINE_TASKID = "taskid";
    public static final String OFFLINE_OK = "flag";


    //////////////////学时///////////////
    public static final String STUDY_TRACE = "study_trace";
    /**
     * The trace id is plain TEXT with no key, so every lookup by id touches all rows that share
     * it.
     */
    public static final String STUDY_TRACE_ID = "id";
    public static final String STUDY_TRACE_CCID = "ccid";
    public static final String STUDY_TRACE_CID = "cid";
    public static final String STUDY_TRACE_START = "sdt"; //开始
    public static final String STUDY_TRACE_END = "edt"; // 结束
    public static final String STUDY_TRACE_UPFLAG = "upflag"; //是否已上传学时
    public static final String STUDY_TRACE_COST = "cost";



    public SQLiteDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Runs only when the database file is first created. user_info and video_pos are made in
        // onOpen instead, and study_trace is created in both places, which IF NOT EXISTS keeps
        // from failing.
        String sql = "CREATE TABLE IF NOT EXISTS " + COURSE_SCORE_TBL +
                "(" + COURSE_SCOURE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COURSE_SCORE_CID + " TEXT)";

        Log.d(TAG, "create " + COURSE_SCORE_TBL);
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS " + SEARCH_RESULT_TBL + "(" + SEARCH_RESULT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SEARCH_RESULT_KW + " TEXT)";

        Log.d(TAG, "create " + SEARCH_RESULT_TBL);
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS " + COURSE_FAV + "(" + COURSE_FAV_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COURSE_FAV_CID + " TEXT)";

        Log.d(TAG, "create " + COURSE_FAV);
        db.execSQL(sql);

        sql="CREATE TABLE IF NOT EXISTS "+OFFLINE_COURSE+"("+OFFLINE_COURSE_ID+"  TEXT PRIMARY KEY, "+OFFLINE_COURSE_DOWNLOADED+"  INTEGER,"+OFFLINE_COURSE_LOCALPATH+"  TEXT,"+OFFLINE_COURSE_URL+"  TEXT,"+OFFLINE_COURSE_SCHEDULE+"  INTEGER,"+OFFLINE_COURSE_PROGRESS+"  INTEGER,"+OFFLINE_COURSE_NAME+"  TEXT)";
        Log.d(TAG, "create " + OFFLINE_COURSE);
        db.execSQL(sql);

        sql="CREATE TABLE IF NOT EXISTS "+OFFLINE_TASK+"( "+OFFLINE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+OFFLINE_CID+"  TEXT ,"+OFFLINE_TASKID+"  TEXT ,"+OFFLINE_OK+" TEXT )";
        db.execSQL(sql);

        sql="CREATE TABLE IF NOT EXISTS "+STUDY_TRACE+"( "+STUDY_TRACE_ID+" TEXT , "+STUDY_TRACE_CID+"  TEXT ,"+STUDY_TRACE_CCID+"  TEXT ,"+STUDY_TRACE_START+" TEXT ,"+STUDY_TRACE_END+" TEXT ,"+STUDY_TRACE_UPFLAG+" INTEGER ,"+STUDY_TRACE_COST+" TEXT )";
        db.execSQL(sql);
    }


    /**
     * Runs on every open, after onCreate on a new file. This creates user_info and video_pos,
     * which onCreate doesn't make, and IF NOT EXISTS turns later runs into no-ops.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        String sql="CREATE TABLE IF NOT EXISTS "+STUDY_TRACE+"( "+STUDY_TRACE_ID+" TEXT , "+STUDY_TRACE_CID+"  TEXT ,"+STUDY_TRACE_CCID+"  TEXT ,"+STUDY_TRACE_START+" TEXT ,"+STUDY_TRACE_END+" TEXT ,"+STUDY_TRACE_UPFLAG+" INTEGER ,"+STUDY_TRACE_COST+" TEXT )";

        db.execSQL(sql);

        sql="CREATE TABLE IF NOT EXISTS "+USERINFO+"( "+USERINFO_ID+" INTEGER PRIMARY KEY  , "+APPUUID+"  TEXT ,"+APPUSERNAME+"  TEXT ,"+APPDOMAINID+"  TEXT ,"+USERACCOUNT+"  TEXT ,"+APPUID+" TEXT )";
        db.execSQL(sql);

        sql="CREATE TABLE IF NOT EXISTS "+VIDEO_POS+"( "+VIDEO_POS_CCID+" TEXT PRIMARY KEY ,"+VIDEO_POS_POSTION+" TEXT ) ";
        db.execSQL(sql);


    }

    /**
     * Empty, so a version change alters no table. The tables made in onOpen still appear on the
     * next open.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Delegating to the empty onUpgrade replaces the helper's default downgrade handling, which
     * throws. Opening a file with a higher version therefore leaves the schema untouched.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion,newVersion);

    }

    /**
     * Inserts without checking for an existing row, so the same cid can appear more than once. The
     * return value is always true.
     */
    public boolean insertCourseFav(String cid) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COURSE_FAV_CID, cid);

        db.insert(COURSE_FAV, null, values);
        db.close();

        return true;

    }

    /**
     * Deletes every row with this cid, so duplicates left by insertCourseFav go together.
     */
    public void deleteCourseFav(String cid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(COURSE_FAV, COURSE_FAV_CID + "=?", new String[]{String.valueOf(cid)});
        db.close();
    }

    /**
     * Like insertCourseFav, this adds a row each call and returns true without looking at the
     * insert result.
     */
    public boolean insertCourseScore(String cid) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COURSE_SCORE_CID, cid);

        db.insert(COURSE_SCORE_TBL, null, values);
        db.close();

        return true;

    }

    public boolean insertkw(String kw) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SEARCH_RESULT_KW, kw);

        db.insert(SEARCH_RESULT_TBL, null, values);
        db.close();

        return true;

    }

    // 获取10个最新点击的课程  用于缓存
    public List<String> gettop10kw() {
        // Reads the course score table newest first by _id, capped at 10 rows, and collects column
        // 1, the cid. With three rows stored, all three come back with the largest _id first.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from "+COURSE_SCORE_TBL+"  order by _id desc limit ?  ", new String[]{"10"});

        List<String> kws = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            kws.add(cursor.getString(1));
        }
        cursor.close();
        db.close();

        return kws;
    }
    /**
     * Maps each offline course row to the keys id, url, ok (downok), path, name, pre (jd) and
     * schedule. Integer columns come back as their text form, and columns never written, such as
     * lpath before updateOffline, come back as null.
     */
    public  List<Map<String,String>> getAllOfflineCourse(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select "+OFFLINE_COURSE_ID+","+OFFLINE_COURSE_URL+","+OFFLINE_COURSE_DOWNLOADED+","+OFFLINE_COURSE_LOCALPATH+","+OFFLINE_COURSE_NAME+","+OFFLINE_COURSE_PROGRESS+","+OFFLINE_COURSE_SCHEDULE+" from "+OFFLINE_COURSE, new String[]{});

        List<Map<String, String>> list=new ArrayList<>();
        while(cursor.moveToNext()){

            Map<String, String> map=new HashMap<>();
            map.put("id", cursor.getString(0));
            map.put("url", cursor.getString(1));
            map.put("ok",cursor.getString(2));
            map.put("path", cursor.getString(3));
            map.put("name",cursor.getString(4));
            map.put("pre",cursor.getString(5));
            map.put("schedule",cursor.getString(6));
            list.add(map);
        }
        cursor.close();
        db.close();
        return list;

    }

    public List<Map<String, String>> gettask() {
        SQLiteDatabase db = getReadableDatabase();
        // Returns id and url of every course whose downok is still 0.
        Cursor cursor = db.rawQuery("select "+OFFLINE_COURSE_ID+","+OFFLINE_COURSE_URL+" from "+OFFLINE_COURSE+"  where  "+OFFLINE_COURSE_DOWNLOADED+"=0", new String[]{});
        List<Map<String, String>> list=new ArrayList<>();
        if(cursor.moveToFirst()){

            for(int i=0;i<cursor.getCount();i++){
                cursor.moveToPosition(i);
                Map<String, String> map=new HashMap<>();
                map.put("id", cursor.getString(0));
                map.put("url", cursor.getString(1));
                list.add(map);
            }
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Returns the number of matching rows rather than a flag, so callers test against 0.
     * Duplicates from insertCourseFav give values above 1.
     */
    public Integer isfav(String cid) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + COURSE_FAV + " where " + COURSE_FAV_CID + "= ? ",new String[]{cid});

        int length = cursor.getCount();
        cursor.close();
        db.close();
        return length;
    }

    /**
     * Counts rows in the course score table for this cid the same way isfav does.
     */
    public Integer isScore(String cid) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + COURSE_SCORE_TBL + " where " + COURSE_SCORE_CID + "= ? ",new String[]{cid});
        int length = cursor.getCount();
        cursor.close();
        db.close();
        return length;
    }



    /**
     * Inserts only when no row has this id, so a second call for the same course changes nothing,
     * not even the name or url. jd starts at 0, and lpath and schedule stay null.
     */
    public void insertOfficeline(String name,String id,String url,Integer downloadok) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from " + OFFLINE_COURSE + " where " +OFFLINE_COURSE_ID+ "= ? ",new String[]{id});
        int length = cursor.getCount();
        if(length>0){
            cursor.close();
            db.close();
            return;
        }

        ContentValues values = new ContentValues();
        values.put(OFFLINE_COURSE_ID, id);
        values.put(OFFLINE_COURSE_NAME, name);
        values.put(OFFLINE_COURSE_URL, url);
        values.put(OFFLINE_COURSE_PROGRESS, 0);
        values.put(OFFLINE_COURSE_DOWNLOADED, downloadok);
        db.insert(OFFLINE_COURSE, null, values);
        db.close();
    }
    /**
     * Sets the local path and download state of one course. An id with no row updates nothing and
     * adds nothing.
     */
    public void updateOffline(String id, String path,int downok) {  //更新下载  path downok
        SQLiteDatabase db = getWritableDatabase();
        String selection = OFFLINE_COURSE_ID + "=?";
        String[] selectionArgs = { String.valueOf(id)};

        ContentValues values = new ContentValues();
        values.put(OFFLINE_COURSE_LOCALPATH,path);
        values.put(OFFLINE_COURSE_DOWNLOADED,downok);
        Log.d(TAG,"update cid="+id+"path"+path);
        db.update(OFFLINE_COURSE, values, selection, selectionArgs);
        db.close();

    }

    /**
     * Writes only the schedule column of the matching course.
     */
    public void updateschedule(String id, Integer schedule) { //更新下载进度  progress
        SQLiteDatabase db = getWritableDatabase();
        String selection = OFFLINE_COURSE_ID + "=?";
        String[] selectionArgs = { String.valueOf(id)};

        ContentValues values = new ContentValues();
        values.put(OFFLINE_COURSE_SCHEDULE, schedule);
        Log.d(TAG,"update progress="+schedule);
        db.update(OFFLINE_COURSE, values, selection, selectionArgs);
        db.close();
    }

    /**
     * Returns the row count for the id, which the primary key limits to 0 or 1.
     */
    public int isoffline(String cid) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + OFFLINE_COURSE + " where " + OFFLINE_COURSE_ID + "= ? ",new String[]{cid});
        int length = cursor.getCount();
        cursor.close();
        db.close();
        return length;
    }

    /**
     * Removes only the course row; its task rows are removed separately by deleteofflineTask.
     */
    public void deleteOffline(String cid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(OFFLINE_COURSE, OFFLINE_COURSE_ID + "=?", new String[]{String.valueOf(cid)});
        db.close();
    }


    /**
     * The int task id goes into a TEXT column. A row inserted with ok 0 is returned by
     * loadALLTaskId until updateComplete flags it.
     */
    public void insertofficeTask(String id,int taskId,int ok) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(OFFLINE_CID, id);
        values.put(OFFLINE_TASKID, taskId);
        values.put(OFFLINE_OK, ok);

        db.insert(OFFLINE_TASK, null, values);
        db.close();
    }

    /**
     * Returns cid and tid for every task row whose flag is still 0.
     */
    public List<Map<String,String>> loadALLTaskId(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select "+OFFLINE_CID+","+OFFLINE_TASKID+" from "+OFFLINE_TASK+" where "+OFFLINE_OK+"=0", new String[]{});

        List<Map<String, String>> list=new ArrayList<>();
        while(cursor.moveToNext()){
            Map<String, String> map=new HashMap<>();
            map.put("cid", cursor.getString(0));
            map.put("tid", cursor.getString(1));
            list.add(map);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Marks one task done, then counts the tasks of the same course still at flag 0. When none
     * remain, the course row gets downok 1 and every task row for that course is deleted. For a
     * course with tasks 5 and 6, completing 5 leaves one pending row and nothing else changes;
     * completing 6 then finds zero, flags the course downloaded and clears both rows. The course
     * update works because both tables name their id column cid.
     */
    public void updateComplete(String id,int taskId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(OFFLINE_OK, 1);
        String where=OFFLINE_CID+"=? and "+OFFLINE_TASKID+"=?";
        String[] selectionArgs = { id,String.valueOf(taskId)};
        db.update(OFFLINE_TASK, values, where, selectionArgs);

        Cursor cursor = db.rawQuery("select * from " + OFFLINE_TASK + " where " + OFFLINE_CID+ "= ? and "+OFFLINE_OK + "=0" ,new String[]{id});
        int length = cursor.getCount();
        if (length == 0) {   //缓存完毕更新一下状态
            ContentValues values2= new ContentValues();
            values2.put(OFFLINE_COURSE_DOWNLOADED, 1);
            db.update(OFFLINE_COURSE, values2,OFFLINE_CID+"=?",new String[]{id});
            db.delete(OFFLINE_TASK, OFFLINE_CID + "=?", new String[]{id});
        }

        cursor.close();
        db.close();

    }


    /**
     * 缓存
     *获取视频播放断点
     *
     * @param url
     */
    public String getpos(String url){
        //从缓存中获取
        SQLiteDatabase db = getReadableDatabase();
        // Reads the position stored under this key by updatePos. With no row, the text "0" is
        // returned.
        Cursor c = db.rawQuery("select "+VIDEO_POS_POSTION+" from "+VIDEO_POS+" where "+VIDEO_POS_CCID+" = ? ", new String[]{url});
        String pos="0";
        if(c.getCount()>0){
            c.moveToFirst();
            pos = c.getString(0);
        }
        db.close();
        return pos;
    }

    /**
     * Ignores a null key. Otherwise it checks for a row under the key, then updates that row's
     * position or inserts a new row inside a transaction, and finally logs the whole table.
     * Calling with key "a" twice, first "100" then "250", inserts once and then updates, leaving
     * one row with pos 250.
     */
    public void updatePos(String key,String pos) {
        if (key == null)
            return;


        SQLiteDatabase db = getWritableDatabase();

        Cursor c = db.rawQuery("select * from "+VIDEO_POS+" where "+VIDEO_POS_CCID+" = ? ", new String[]{key});
        int count = c.getCount();
        db.beginTransaction();
        if (count >0) {
            ContentValues values = new ContentValues();
            values.put(VIDEO_POS_POSTION , pos);
            long row = db.update(VIDEO_POS, values, VIDEO_POS_CCID+ "=?", new String[]{key});
            Log.d(TAG,"update"+row);

        }else{
            ContentValues values = new ContentValues();
            values.put(VIDEO_POS_CCID , key);
            values.put(VIDEO_POS_POSTION , pos);
            long row = db.insert(VIDEO_POS, null, values);
            Log.d(TAG,"insert"+row);
        }
        c.close();
        // Marking the transaction successful before endTransaction commits the write; without it,
        // endTransaction would roll the update or insert back.
        db.setTransactionSuccessful();
        db.endTransaction();
        printDebug(db,VIDEO_POS);

        db.close();

    }

/*
 *   用户基本信息
   [appUuid]
 [uid]
 [domainId]
 [username]
 [useraccount]

*/

    public void updateUserInfo(String appUuid,String uid,String domainId, String username, String useraccount) {
        // The user table keeps a single row with _id 1. An existing row is overwritten with all
        // five values; otherwise the row is inserted with that fixed id.
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from " + USERINFO + " where " + USERINFO_ID+ "= ? ",new String[]{"1"});
        int length = cursor.getCount();
        if (length > 0) { //更新
            ContentValues values = new ContentValues();
            values.put(APPUUID, appUuid);
            values.put(APPUID, uid);
            values.put(APPDOMAINID, domainId);
            values.put(APPUSERNAME, username);
            values.put(USERACCOUNT, useraccount);
            db.update(USERINFO, values, "_id=?", new String[]{"1"});
        } else {
            ContentValues values = new ContentValues();
            values.put(USERINFO_ID, 1);
            values.put(APPUUID, appUuid);
            values.put(APPUID, uid);
            values.put(APPDOMAINID, domainId);
            values.put(APPUSERNAME, username);
            values.put(USERACCOUNT, useraccount);
            db.insert(USERINFO, null, values);
        }
        db.close();
    }

    /**
     * Deletes every task row of the course, whatever its flag.
     */
    public  void  deleteofflineTask(String id){
        SQLiteDatabase db = getWritableDatabase();
        db.delete(OFFLINE_TASK, OFFLINE_CID + "=?", new String[]{String.valueOf(id)});
        db.close();
    }
    /**
     * Deleting row 1 empties the user table, so later calls to loadUserFromDB assign nothing.
     */
    public  void  deleteuser(){
        SQLiteDatabase db = getWritableDatabase();
        db.delete(USERINFO, USERINFO_ID + "=?", new String[]{"1"});
        db.close();
    }


    /**
     * Copies the user row into the static AppClient fields, with domainid going to OORGANID and
     * username to RealName. When no row exists, nothing is assigned. Any exception drops
     * user_info, and onOpen recreates the table empty on the next open.
     */
    public void loadUserFromDB(){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("select "+APPUID+","+APPUUID+","+APPUSERNAME+","+APPDOMAINID+", "+USERACCOUNT+"   from "+USERINFO+" where "+USERINFO_ID+"=?", new String[]{"1"});

            if (cursor.getCount()>0) {
                cursor.moveToFirst();
                AppClient.UID = cursor.getString(0);
                AppClient.APPUUID=cursor.getString(1);
                AppClient.RealName=cursor.getString(2);
                AppClient.OORGANID = cursor.getString(3); //orgid=domainid
                AppClient.USERACCOUNT = cursor.getString(4);
            }
        }catch (Exception e){
            getWritableDatabase().execSQL("drop table " + USERINFO);
            e.printStackTrace();
        }
    }

    /**
     * Inserts a new trace with the current time in milliseconds as its start and upflag 0. End and
     * cost stay null until stopTrace or updateTrace writes them.
     */
    public void startTrace(String id,String cid,String ccid){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(STUDY_TRACE_ID, id);
        values.put(STUDY_TRACE_CCID, ccid);
        values.put(STUDY_TRACE_CID, cid);
        values.put(STUDY_TRACE_START, System.currentTimeMillis()); //开始立刻获取时间戳
        values.put(STUDY_TRACE_UPFLAG, 0);
        db.insert(STUDY_TRACE, null, values);

        db.close();
    }

     /**
      * Follows the same steps as stopTrace, but writes the cost column as 30 instead of the
      * measured elapsed time.
      */
     public void stopTracefortest(String id){
        if(id==null) Log.d("cache","traceid is null");
         SQLiteDatabase db = getWritableDatabase();

         Cursor c = db.rawQuery("select "+STUDY_TRACE_START+" from "+STUDY_TRACE+" where "+STUDY_TRACE_ID+"=?", new String[]{String.valueOf(id)});

         String sdt = null;

         if(c.moveToFirst()){

             sdt= c.getString(0);
         }
         c.close();

         String selection = STUDY_TRACE_ID + "=?";
         String[] selectionArgs = { String.valueOf(id)};

         long edt = System.currentTimeMillis();
         ContentValues values = new ContentValues();
         values.put(STUDY_TRACE_END, edt);
         values.put(STUDY_TRACE_COST, 30 );
         db.update(STUDY_TRACE, values, selection, selectionArgs);
         printDebug(db, STUDY_TRACE);
         db.close();
     }

    /**
     * Reads the stored start, then writes the current time as the end and end minus start as the
     * cost in milliseconds. With start "1000" and end 61000, the stored cost is 60000. When no row
     * has the id, sdt stays null, the cost is 0 and the update matches nothing.
     */
    public void stopTrace(String id){
        if(id==null) Log.d("cache","traceid is null");
        SQLiteDatabase db = getWritableDatabase();

        Cursor c = db.rawQuery("select "+STUDY_TRACE_START+" from "+STUDY_TRACE+" where "+STUDY_TRACE_ID+"=?", new String[]{String.valueOf(id)});

        String sdt = null;

        if(c.moveToFirst()){

              sdt= c.getString(0);
        }
        c.close();

        String selection = STUDY_TRACE_ID + "=?";
        String[] selectionArgs = { String.valueOf(id)};

        long edt = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(STUDY_TRACE_END, edt);
        values.put(STUDY_TRACE_COST, getCost(sdt,edt));
        db.update(STUDY_TRACE, values, selection, selectionArgs);
        printDebug(db, STUDY_TRACE);
        db.close();
    }

    /**
     * Moves only the end time forward; cost keeps whatever stopTrace last wrote, or stays null.
     */
    public void updateTrace(String id){
        SQLiteDatabase db = getWritableDatabase();

        String selection = STUDY_TRACE_ID + "=?";
        String[] selectionArgs = { String.valueOf(id)};

        long edt = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(STUDY_TRACE_END, edt);
        db.update(STUDY_TRACE, values, selection, selectionArgs);
        db.close();
    }

    /**
     * Setting upflag to 1 takes the trace out of getUploadList.
     */
    public void  uploadOK(String id){
        SQLiteDatabase db = getWritableDatabase();

        String selection = STUDY_TRACE_ID + "=?";
        String[] selectionArgs = { String.valueOf(id)};

        ContentValues values = new ContentValues();
        values.put(STUDY_TRACE_UPFLAG, 1);
        db.update(STUDY_TRACE, values, selection, selectionArgs);
        db.close();
    }

    public List<Map<String,String>> getUploadList(){

        SQLiteDatabase db = getReadableDatabase();
        // Lists traces with upflag 0 as maps with id, cost, ccid and cid. The cost is text, and it
        // is null for traces never stopped.
        Cursor cursor = db.rawQuery("select "+STUDY_TRACE_ID+","+STUDY_TRACE_COST+","+STUDY_TRACE_CCID+","+STUDY_TRACE_CID+" from "+STUDY_TRACE+" where "+STUDY_TRACE_UPFLAG+" = 0", new String[]{});
        List<Map<String, String>> list=new ArrayList<>();
        while(cursor.moveToNext()){

            Map<String, String> map=new HashMap<>();
            map.put("id", cursor.getString(0));
            map.put("cost", cursor.getString(1));
            map.put("ccid",cursor.getString(2));
            map.put("cid", cursor.getString(3));
            list.add(map);
        }
        cursor.close();
        db.close();
        return list;

    }



    // 打印log  测试用
    private void printDebug(SQLiteDatabase db, String tbl_name) {
        // Logs every row of the given table as name:value pairs separated by bars. It uses the
        // caller's open connection, so it must run before that connection is closed.
        Cursor c = db.rawQuery("select * from " + tbl_name, new String[]{});
        while (c.moveToNext()) {

            String str = "";
            for (int i = 0; i < c.getColumnCount(); i++) {
                String col_name = c.getColumnName(i);

                str += col_name + ":" + c.getString(i) + "|";
            }

            Log.d("cache", str);
        }

        c.close();

    }

    /**
     * Returns edt minus the start parsed as a long, or 0 for a null start. A start that isn't a
     * number makes parseLong throw NumberFormatException, which stopTrace doesn't catch.
     */
    private long getCost(String sdt,long edt){
        long cost =0;

        if(sdt == null) return cost;

        cost = edt - Long.parseLong(sdt);

        return cost;
    }


}
