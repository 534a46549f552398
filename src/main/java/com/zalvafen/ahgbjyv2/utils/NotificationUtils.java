package com.zalvafen.ahgbjyv2.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

/**
 * 通知栏工具：设置内容后 sendNotification 发出，clearNotification 全部清除
 */
public class NotificationUtils extends ContextWrapper {
    private static final String CHANNEL_ID = "ahgbjy_play";
    private static final String CHANNEL_NAME = "课程播放";
    private NotificationManager mManager;
    private RemoteViews remoteViews;
    private PendingIntent intent;
    private String ticker = "";
    private boolean ongoing = false;

    public NotificationUtils(Context context) {
        super(context);
        mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            mManager.createNotificationChannel(channel);
        }
    }

    public void setContent(RemoteViews remoteViews) {
        this.remoteViews = remoteViews;
    }

    public void setContentIntent(PendingIntent intent) {
        this.intent = intent;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }

    public void sendNotification(int notifyId, String title, String content, int icon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(ticker)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        if (remoteViews != null) {
            builder.setContent(remoteViews);
        }
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        mManager.notify(notifyId, builder.build());
    }

    public void clearNotification() {
        mManager.cancelAll();
    }
}
