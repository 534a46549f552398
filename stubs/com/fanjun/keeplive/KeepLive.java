/* Stand-in for KeepLive (com.fanjun.keeplive), written for this project: posts the ongoing notification (a tap reaches receiver.NotificationClickReceiver) and reports the service as working. */
package com.fanjun.keeplive;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fanjun.keeplive.config.ForegroundNotification;
import com.fanjun.keeplive.config.KeepLiveService;
import com.fanjun.keeplive.receiver.NotificationClickReceiver;

public final class KeepLive {

    public enum RunMode { ENERGY }

    public static final String CHANNEL_ID = "keeplive";
    public static final int NOTIFICATION_ID = 13691;
    public static ForegroundNotification foregroundNotification;

    /**
     * This flag is ignored in this stub. In KeepLive it chooses whether the keep-alive service
     * plays silent audio.
     */
    public static void useSilenceMusice(boolean enable) {
    }

    /**
     * This stub only posts the notification and calls onWorking right away, and it never calls
     * onStop. KeepLive instead starts its own foreground services, and those services make the
     * callbacks.
     */
    public static void startWork(Application application, RunMode runMode, ForegroundNotification notification, KeepLiveService keepLiveService) {
        foregroundNotification = notification;
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, notification.getTitle(), NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent click = PendingIntent.getBroadcast(application, 0, new Intent(application, NotificationClickReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(application, CHANNEL_ID)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getDescription())
                .setSmallIcon(notification.getIconRes())
                .setContentIntent(click)
                .setOngoing(true)
                .build());
        keepLiveService.onWorking();
    }
}
