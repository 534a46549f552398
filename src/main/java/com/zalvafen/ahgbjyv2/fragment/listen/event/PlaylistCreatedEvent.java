/*
 * Mutable event bundling a list of Song objects with a ccid string and a long index. The
 * constructor sets all three, and each one has a getter and a setter.
 */
package com.zalvafen.ahgbjyv2.fragment.listen.event;

import com.zalvafen.ahgbjyv2.fragment.listen.Song;

import java.util.List;

public class PlaylistCreatedEvent {
    private List<Song> song;
    private String ccid;
    private long index;

    public List<Song> getSong() {
        return song;
    }

    public void setSong(List<Song> song) {
        this.song = song;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    /**
     * Keeps the list reference as passed, with no copy, so later changes to that list are visible
     * through getSong.
     */
    public PlaylistCreatedEvent(List<Song> song, String ccid, long index) {
       this.song=song;
        this.ccid = ccid;
        this.index=index;
    }

    public String getCcid() {
        return ccid;
    }

    public void setCcid(String ccid) {
        this.ccid = ccid;
    }
}
