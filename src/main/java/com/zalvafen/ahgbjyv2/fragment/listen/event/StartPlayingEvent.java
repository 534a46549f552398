/*
 * Marker event with no fields, built through an empty no-argument constructor.
 */
package com.zalvafen.ahgbjyv2.fragment.listen.event;

//通知播放器开始播放的事件
public class StartPlayingEvent {

    public StartPlayingEvent() {
    }
}
