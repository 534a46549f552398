/*
 * Marker event with no fields; its only constructor takes no arguments.
 */
package com.zalvafen.ahgbjyv2.fragment.listen.event;

//通知播放器暂停的事件
public class PausePlayingEvent {

    public PausePlayingEvent() {
    }
}
