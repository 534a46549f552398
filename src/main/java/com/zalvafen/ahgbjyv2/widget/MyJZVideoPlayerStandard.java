package com.zalvafen.ahgbjyv2.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.zalvafen.ahgbjyv2.utils.PlayEventListener;

import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerManager;
import cn.jzvd.JZVideoPlayerStandard;

/**
 * 课程视频播放器：把开始、播放、暂停、完成通知给 PlayEventListener。
 * full 为 1 表示全屏中（onComplete 回调时仍保留完成前的值），playing 表示正在播放。
 */
public class MyJZVideoPlayerStandard extends JZVideoPlayerStandard {
    public static int full = 0;
    public static boolean playing = false;

    private PlayEventListener listener;

    public MyJZVideoPlayerStandard(Context context) {
        super(context);
    }

    public MyJZVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(PlayEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void startVideo() {
        super.startVideo();
        if (listener != null) listener.onStart();
    }

    @Override
    public void onStatePlaying() {
        super.onStatePlaying();
        playing = true;
        if (listener != null) listener.statePlaying();
    }

    @Override
    public void onStatePause() {
        super.onStatePause();
        playing = false;
        if (listener != null) listener.onPause();
    }

    @Override
    public void onStateNormal() {
        super.onStateNormal();
        playing = false;
    }

    @Override
    public void onStateError() {
        super.onStateError();
        playing = false;
    }

    /**
     * The listener runs after the player has finished its own completion work (leaving
     * fullscreen, releasing the media), so it can start the next video at once.
     */
    @Override
    public void onAutoCompletion() {
        int wasFull = currentScreen == SCREEN_WINDOW_FULLSCREEN ? 1 : 0;
        super.onAutoCompletion();
        playing = false;
        full = wasFull;
        if (listener != null) listener.onComplete();
        full = 0;
    }

    //全屏播放器是新建的实例，把监听交给它
    @Override
    public void startWindowFullscreen() {
        super.startWindowFullscreen();
        JZVideoPlayer second = JZVideoPlayerManager.getSecondFloor();
        if (second instanceof MyJZVideoPlayerStandard) {
            ((MyJZVideoPlayerStandard) second).listener = listener;
            full = 1;
            // super resets this (now hidden) player to normal, the fullscreen one keeps playing
            playing = second.currentState == CURRENT_STATE_PLAYING;
        }
    }

    @Override
    public void clearFloatScreen() {
        super.clearFloatScreen();
        full = 0;
    }
}
