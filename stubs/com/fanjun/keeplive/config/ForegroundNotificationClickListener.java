/* Stand-in for KeepLive's ForegroundNotificationClickListener (com.fanjun.keeplive.config), written for this project: called when the keep-alive notification is tapped. */
package com.fanjun.keeplive.config;

import android.content.Context;
import android.content.Intent;

public interface ForegroundNotificationClickListener {
    void foregroundNotificationClick(Context context, Intent intent);
}
