/*
 * Data holder for one chapter: lists of CourseMedia, CourseMenu and CourseDocument entries held as
 * LinkedList, plus text fields for id, progress, study time, credit and a resource base address.
 */
package com.zalvafen.ahgbjyv2.model;

import java.util.LinkedList;
import java.util.List;

public class CourseChapter {

    private String name;

    /**
     * The getters return these lists typed as List, but each is the stored list itself, so changes
     * made through a returned list alter this chapter.
     */
    private LinkedList<CourseMedia> courseMedia;

    private LinkedList<CourseMenu> courseMenu;

    private LinkedList<CourseDocument> courseDocuments;

    //学习时间
    private String learntime;

    //学习进度
    private String percent;

    /**
     * Every scalar field, including id, progress, study time and credit, is a String. Numeric use
     * requires the caller to parse it, and an unset field is null.
     */
    private String id;

    //主讲老师资料
    private String fulltexts;

    //学习时间
    private String studylen;

    //学分
    private String credit;

    //资源地址
    private String baseurl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CourseMedia> getCourseMedia() {
        return courseMedia;
    }

    /**
     * Each list setter requires a LinkedList, so a caller holding another List type must copy it
     * first. Passing null makes the matching getter return null.
     */
    public void setCourseMedia(LinkedList<CourseMedia> courseMedia) {
        this.courseMedia = courseMedia;
    }

    public List<CourseMenu> getCourseMenu() {
        return courseMenu;
    }

    public void setCourseMenu(LinkedList<CourseMenu> courseMenu) {
        this.courseMenu = courseMenu;
    }

    public List<CourseDocument> getCourseDocuments() {
        return courseDocuments;
    }

    public void setCourseDocuments(LinkedList<CourseDocument> courseDocuments) {
        this.courseDocuments = courseDocuments;
    }

    public String getLearntime() {
        return learntime;
    }

    public void setLearntime(String learntime) {
        this.learntime = learntime;
    }

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFulltexts() {
        return fulltexts;
    }

    public void setFulltexts(String fulltexts) {
        this.fulltexts = fulltexts;
    }

    public String getStudylen() {
        return studylen;
    }

    public void setStudylen(String studylen) {
        this.studylen = studylen;
    }

    public String getCredit() {
        return credit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public String getBaseurl() {
        return baseurl;
    }

    public void setBaseurl(String baseurl) {
        this.baseurl = baseurl;
    }
}
