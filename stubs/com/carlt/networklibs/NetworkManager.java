/* Stand-in for networklibs' NetworkManager (com.carlt.networklibs), written for this project: watches connectivity broadcasts and calls the @NetWork methods of registered observers. */
package com.carlt.networklibs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.carlt.networklibs.annotation.NetWork;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkManager {

    private static final NetworkManager INSTANCE = new NetworkManager();
    private final Map<Object, List<Method>> mObservers = new HashMap<>();
    private Application mApplication;

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        mApplication = application;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                post(getNetType());
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) application.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else application.registerReceiver(receiver, filter);
    }

    public void registerObserver(Object observer) {
        List<Method> methods = new ArrayList<>();
        for (Method method : observer.getClass().getMethods()) {
            if (method.isAnnotationPresent(NetWork.class)) methods.add(method);
        }
        mObservers.put(observer, methods);
    }

    public void unRegisterObserver(Object observer) {
        mObservers.remove(observer);
    }

    private NetType getNetType() {
        ConnectivityManager cm = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return NetType.NONE;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return NetType.WIFI;
        return "cmwap".equalsIgnoreCase(info.getExtraInfo()) ? NetType.CMWAP : NetType.CMNET;
    }

    private void post(NetType netType) {
        for (Map.Entry<Object, List<Method>> entry : new ArrayList<>(mObservers.entrySet())) {
            for (Method method : entry.getValue()) {
                NetType wanted = method.getAnnotation(NetWork.class).netType();
                if (wanted != NetType.AUTO && wanted != netType) continue;
                try {
                    method.invoke(entry.getKey(), netType);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
