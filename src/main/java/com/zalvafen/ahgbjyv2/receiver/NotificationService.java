/*
 * SQLite helper that keeps one row per received push notification in a single table. One shared
 * instance is created lazily. save opens the writable database, inserts the fields of an
 * XGNotification and closes the database again.
 */
package com.zalvafen.ahgbjyv2.receiver;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 推送通知的本地存储（表 notification）
 */
public class NotificationService extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "XGNotification.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "notification";
    private static NotificationService instance;

    private NotificationService(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized NotificationService getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the shared instance never holds on to the
            // caller's Activity.
            instance = new NotificationService(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file is first created; IF NOT EXISTS makes a repeated run
        // harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "(id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, title TEXT, content TEXT, activity TEXT, notificationActionType INTEGER, update_time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every call inserts a new row with a fresh id, so the same msg_id saved twice gives two rows.
     */
    public void save(XGNotification notification) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("msg_id", notification.getMsg_id());
        values.put("title", notification.getTitle());
        values.put("content", notification.getContent());
        values.put("activity", notification.getActivity());
        values.put("notificationActionType", notification.getNotificationActionType());
        values.put("update_time", notification.getUpdate_time());
        db.insert(TABLE, null, values);
        db.close();
    }
}
