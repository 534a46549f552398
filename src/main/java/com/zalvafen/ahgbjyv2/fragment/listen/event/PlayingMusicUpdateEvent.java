/*
 * Event that holds a single ccid string, supplied only through its constructor.
 */
package com.zalvafen.ahgbjyv2.fragment.listen.event;

public class PlayingMusicUpdateEvent {
    private String ccid;

    public PlayingMusicUpdateEvent(String ccid) {
        this.ccid = ccid;
    }
}
