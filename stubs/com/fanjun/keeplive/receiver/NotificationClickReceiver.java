/* Stand-in for KeepLive's NotificationClickReceiver (com.fanjun.keeplive.receiver), written for this project: hands a notification tap to the app's listener, with a context that may start activities. */
package com.fanjun.keeplive.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.fanjun.keeplive.KeepLive;

public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (KeepLive.foregroundNotification == null || KeepLive.foregroundNotification.getForegroundNotificationClickListener() == null) return;
        // KeepLive hands the listener the receiver's own context. This wrapper instead adds
        // FLAG_ACTIVITY_NEW_TASK to every activity the listener starts.
        Context starter = new ContextWrapper(context) {
            @Override
            public void startActivity(Intent activityIntent) {
                super.startActivity(activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        };
        KeepLive.foregroundNotification.getForegroundNotificationClickListener().foregroundNotificationClick(starter, intent);
    }
}
