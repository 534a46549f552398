package com.zalvafen.ahgbjyv2.utils;

/**
 * 播放器事件回调，由 MyJZVideoPlayerStandard 调用
 */
public interface PlayEventListener {
    //开始播放一个视频
    void onStart();

    //进入播放状态（含暂停后继续）
    void statePlaying();

    //暂停
    void onPause();

    //播放完成
    void onComplete();
}
