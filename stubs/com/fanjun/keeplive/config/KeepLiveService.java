/* Stand-in for KeepLive's KeepLiveService (com.fanjun.keeplive.config), written for this project: the app's callbacks while keep-alive runs. */
package com.fanjun.keeplive.config;

public interface KeepLiveService {
    void onWorking();

    void onStop();
}
