/*
 * Saves and reads the playback position for each courseware id through LitePal PlayProgress
 * records. Any exception is swallowed after its stack trace is printed.
 */
package com.zalvafen.ahgbjyv2.db;

import android.util.Log;

import com.zalvafen.ahgbjyv2.network.AppClient;

import org.litepal.LitePal;

import java.util.List;

public class LocalDB {

    private final static String TAG = "LocalDB";
    private static boolean isdebug = true;

    public static void saveOrUpdatePlayProgress(String cid, long progress) {
        try{
            // Looks up a record by courseware id together with the current AppClient.UID. A found
            // record gets the new position; otherwise a new record is inserted, so repeated calls
            // for the same pair update rather than add.
            PlayProgress playProgress = LitePal.where("ccid = ? and uid = ? ",cid, AppClient.UID).findFirst(PlayProgress.class);
            if (playProgress!=null){
                playProgress.setPos(progress);
                playProgress.save();
            }else {
                Log.d(TAG,"未找到，执行插入:"+cid+" - "+"pos");
                playProgress = new PlayProgress();
                playProgress.setPos(progress);
                playProgress.setUid(AppClient.UID);
                playProgress.setCcid(cid);
                playProgress.save();
            }
            // While isdebug is true, every save is followed by logging all stored records.
            if(isdebug){
                printdebug();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private static void printdebug() {
        List<PlayProgress> all = LitePal.findAll(PlayProgress.class);
        for (PlayProgress a:all){
            Log.d(TAG,a.getCcid()+"--"+a.getPos());
        }
    }

    /**
     * Matches on the id alone and returns the position of the first matching record. It returns 0
     * when no record exists or the query fails.
     */
    public static long getPlayProgress(String ccid){
        try{
            PlayProgress playProgress = LitePal.where("ccid = ?", ccid).findFirst(PlayProgress.class);
            if (playProgress!=null){
                return playProgress.getPos();
            }
            return 0;
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }
}
