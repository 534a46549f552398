/*
 * LitePal record that stores a playback position for a chapter id and a user id. uid has a setter
 * but no getter here, so it is written through this class but never read back.
 */
package com.zalvafen.ahgbjyv2.db;

import org.litepal.crud.LitePalSupport;

//播放进度
public class PlayProgress extends LitePalSupport {

    private String ccid;

    private String uid;

    private long pos;

    public String getCcid() {
        return ccid;
    }

    public void setCcid(String ccid) {
        this.ccid = ccid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getPos() {
        return pos;
    }

    public void setPos(long pos) {
        this.pos = pos;
    }
}
