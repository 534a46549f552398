/* Stand-in for KeepLive's ForegroundNotification (com.fanjun.keeplive.config), written for this project: what the keep-alive notification shows and its tap listener. */
package com.fanjun.keeplive.config;

public class ForegroundNotification {

    private final String mTitle;
    private final String mDescription;
    private final int mIconRes;
    private final ForegroundNotificationClickListener mClickListener;

    public ForegroundNotification(String title, String description, int iconRes, ForegroundNotificationClickListener clickListener) {
        mTitle = title;
        mDescription = description;
        mIconRes = iconRes;
        mClickListener = clickListener;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getIconRes() {
        return mIconRes;
    }

    public ForegroundNotificationClickListener getForegroundNotificationClickListener() {
        return mClickListener;
    }
}
