/*
 * Immutable message holding a chapter id and a position, both fixed by the constructor and meant
 * to be posted on RxBus.
 */
package com.zalvafen.ahgbjyv2.fragment.listen.event;

//切换到听课模式时，从指定章节和进度继续播放
public class PlaylistDeletedEvent {
    private String ccid;
    private long pos;

    public PlaylistDeletedEvent(String ccid, long pos) {
        this.ccid = ccid;
        this.pos = pos;
    }

    public String getCcid() {
        return ccid;
    }

    public long getPos() {
        return pos;
    }
}
