/*
 * Pairs a document path with a media position string. Both are plain nullable strings, set and
 * read through accessors.
 */
package com.zalvafen.ahgbjyv2.model;

//资料
public class CourseDocument {
    private String docpath;
    private String mediapos;

    public String getDocpath() {
        return docpath;
    }

    public void setDocpath(String docpath) {
        this.docpath = docpath;
    }

    public String getMediapos() {
        return mediapos;
    }

    public void setMediapos(String mediapos) {
        this.mediapos = mediapos;
    }
}
