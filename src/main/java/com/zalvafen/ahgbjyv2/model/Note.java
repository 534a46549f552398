/*
 * Holds one study note: its id, its text, its creation date as a string, and the ids of the course
 * and chapter it belongs to.
 */
package com.zalvafen.ahgbjyv2.model;

//学习笔记
public class Note {

    private String id;

    private String content;

    /**
     * A plain string; no date parsing or format check happens here.
     */
    private String createDate;

    private String courseid;

    /**
     * Chapter id that goes with courseid; the two are set separately, and nothing checks that they
     * match.
     */
    private String courseChapterid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCourseid() {
        return courseid;
    }

    public void setCourseid(String courseid) {
        this.courseid = courseid;
    }

    public String getCourseChapterid() {
        return courseChapterid;
    }

    public void setCourseChapterid(String courseChapterid) {
        this.courseChapterid = courseChapterid;
    }
}
