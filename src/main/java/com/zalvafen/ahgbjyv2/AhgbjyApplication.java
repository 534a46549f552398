/*
 * Sets up process-wide services when the app starts and keeps the font scale at its default.
 * onCreate stores the application context for the static getter. It then configures the download
 * engine, default font injection, the local database, network monitoring, swipe-back tracking, and
 * a foreground keep-alive notification whose tap brings up the main page. getResources resets any
 * non-default font scale on each call, and onConfigurationChanged calls it so a changed system
 * font size is undone before the change is passed on. The current activity is only a static slot
 * that other code fills through setCurrentActivity.
 */
package com.zalvafen.ahgbjyv2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.carlt.networklibs.NetworkManager;
import com.fanjun.keeplive.KeepLive;
import com.fanjun.keeplive.config.ForegroundNotification;
import com.fanjun.keeplive.config.ForegroundNotificationClickListener;
import com.fanjun.keeplive.config.KeepLiveService;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.database.SqliteDatabaseImpl;
import com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import org.litepal.LitePal;

import java.util.List;

/**
 * 描述:       应用Application配置 初始化
 */

public class AhgbjyApplication extends Application {
    /**
     * Filled in onCreate, so getContext returns null if it is called before the application has
     * been created.
     */
    private static Context context;
    /**
     * Held statically until it is replaced; it stays null until some caller passes an activity to
     * setCurrentActivity.
     */
    private static Activity currentActivity;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a non-default scale triggers the reset; calling getResources here rewrites the
        // configuration before super passes the change on.
        if (newConfig.fontScale != 1)//非默认值
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {// 非默认值
            // setToDefaults puts fontScale back to 1, so after this update the check above no
            // longer fires. For example, a system scale of 1.3 is applied as 1.0 and text keeps
            // its designed size.
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();// 设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    public static Context getContext() {
        return context;
    }

    public static void setCurrentActivity(Activity currentActivity) {
        AhgbjyApplication.currentActivity = currentActivity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Downloads keep their state in a SQLite database, use 15-second connect and read timeouts
        // given in milliseconds, and run on at most one network thread.
        FileDownloader.setupOnApplicationOnCreate(this)
                .database(SqliteDatabaseImpl.createMaker())
                .connectionCreator(new FileDownloadUrlConnection.Creator(new FileDownloadUrlConnection.Configuration()
                        .connectTimeout(15_000) // set connection timeout.
                        .readTimeout(15_000) // set read timeout.
                ))
                .maxNetworkThreadCount(1)
                .commit();

        // Every inflated view gets the asset font fonts/fz.ttf unless a fontPath attribute names
        // another font. It has to be set before an activity inflates its layout, which running it
        // here in onCreate ensures.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/fz.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        LitePal.initialize(this);
        NetworkManager.getInstance().init(this);
        QMUISwipeBackActivityManager.init(this);
        // The keep-alive service shows this notification with the launcher icon; its click
        // listener decides whether to open the main page.
        ForegroundNotification foregroundNotification = new ForegroundNotification(
                "安徽组织干部教育在线",
                "善于学习，就是善于进步",
                R.mipmap.ic_launcher,
                new ForegroundNotificationClickListener() {
                    @Override
                    public void foregroundNotificationClick(Context context, Intent intent) {
                        // Only the top task is checked. The main page is opened when there is no
                        // task or that task's top activity class name does not contain
                        // "MainActivity", so a tap does not stack a second copy.
                        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);//获取ActivityManager
                        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
                        ComponentName cname = list.isEmpty() ? null : list.get(0).topActivity;
                        // 主页面不在前台时才打开主页面
                        if (cname == null || !cname.getClassName().contains("MainActivity")) {
                            context.startActivity(new Intent(context, MainActivity.class));
                        }
                    }
                });
        KeepLive.useSilenceMusice(false);
        // Starts keep-alive in the library's ENERGY mode. Both lifecycle callbacks are empty, so
        // nothing extra happens when the service starts working or stops.
        KeepLive.startWork(this, KeepLive.RunMode.ENERGY, foregroundNotification, new KeepLiveService() {
            @Override
            public void onStop() {

            }

            @Override
            public void onWorking() {

            }
        });
    }

}
