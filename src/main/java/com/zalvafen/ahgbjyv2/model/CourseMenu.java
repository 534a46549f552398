/*
 * One menu entry of a chapter: a media name, a position and a section title, all strings. Because
 * pos is text, ordering by it compares characters, not numeric values.
 */
package com.zalvafen.ahgbjyv2.model;

public class CourseMenu {
    private String medianame;
    private String pos;
    private String sectiontitle;

    public String getSectiontitle() {
        return sectiontitle;
    }

    public void setSectiontitle(String sectiontitle) {
        this.sectiontitle = sectiontitle;
    }

    public String getMedianame() {
        return medianame;
    }

    public void setMedianame(String medianame) {
        this.medianame = medianame;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }
}
