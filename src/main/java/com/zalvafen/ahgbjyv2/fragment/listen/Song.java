/*
 * Holds one audio item of a playlist: course and chapter ids, ztb, the audio and video addresses,
 * three display strings and a duration. Every field starts null, or 0 for duration, and nothing
 * here checks the values.
 */
package com.zalvafen.ahgbjyv2.fragment.listen;

/**
 * 播放列表中的一个音频（课程章节的音频版）
 */
public class Song {
    private String courseid;
    /**
     * Same field name as the chapter id kept by PlayProgress and carried by PlaylistDeletedEvent
     * and StartTraceEvent.
     */
    private String ccid;
    /**
     * Boxed Integer, so it is null until set; code that unboxes it has to allow for that.
     */
    private Integer ztb;
    private String path;        //音频地址
    private String videopath;   //对应视频地址，计时时作为 catalogname 上报
    private String title;
    private String artist;
    private String album;
    /**
     * There is no setter, so only code inside this class could change it.
     */
    private long duration;

    public String getCourseid() {
        return courseid;
    }

    public void setCourseid(String courseid) {
        this.courseid = courseid;
    }

    public String getCcid() {
        return ccid;
    }

    public void setCcid(String ccid) {
        this.ccid = ccid;
    }

    public Integer getZtb() {
        return ztb;
    }

    public void setZtb(Integer ztb) {
        this.ztb = ztb;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getVideopath() {
        return videopath;
    }

    public void setVideopath(String videopath) {
        this.videopath = videopath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * Milliseconds; stays 0 unless set.
     */
    public long getDuration() {
        return duration;
    }
}
