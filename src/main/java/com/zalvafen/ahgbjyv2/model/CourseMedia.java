/*
 * Holds one media item's path and name as strings. CourseChapter keeps these in a LinkedList, one
 * object per media entry.
 */
package com.zalvafen.ahgbjyv2.model;

public class CourseMedia {
    private String mediapath;
    private String medianame;

    public String getMediapath() {
        return mediapath;
    }

    public void setMediapath(String mediapath) {
        this.mediapath = mediapath;
    }

    public String getMedianame() {
        return medianame;
    }

    public void setMedianame(String medianame) {
        this.medianame = medianame;
    }
}
