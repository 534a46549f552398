/*
 * Data holder for a course's detail view: name, summary, teacher, scores, progress text, a
 * LinkedList of CourseChapter and a CourseSchedule. Each field has a plain getter and setter with
 * no copying or checks.
 */
package com.zalvafen.ahgbjyv2.model;

import java.util.LinkedList;

//课程详情展示
public class CourseDetail {

    private Integer learncount;

    private String name;

    /**
     * score is a Float here, while totalscore and Course's score are Double, so moving a value
     * between them needs an explicit conversion.
     */
    private Float score;

    private Integer type;

    private String summary;

    private String teacher;

    /**
     * learntime and percent are text, as in CourseChapter, rather than numbers.
     */
    private String learntime;

    private String percent;

    /**
     * getChaper returns the stored LinkedList itself, so callers that modify it also modify this
     * object.
     */
    private LinkedList<CourseChapter> chaper;

    /**
     * This is a nullable nested object that stays null until setCourseSchedule is called.
     */
    private CourseSchedule courseSchedule;

    private String pubdata;
    /**
     * imgurl, totalscore and microcourse have the same types as the matching fields in Course, so
     * they can be copied across directly, unlike score.
     */
    private String imgurl;
    private Double totalscore;
    private Integer microcourse;
    private String packurl;
    public Integer getLearncount() {
        return learncount;
    }

    public void setLearncount(Integer learncount) {
        this.learncount = learncount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Float getScore() {
        return score;
    }

    public void setScore(Float score) {
        this.score = score;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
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

    public LinkedList<CourseChapter> getChaper() {
        return chaper;
    }

    public void setChaper(LinkedList<CourseChapter> chaper) {
        this.chaper = chaper;
    }

    public CourseSchedule getCourseSchedule() {
        return courseSchedule;
    }

    public void setCourseSchedule(CourseSchedule courseSchedule) {
        this.courseSchedule = courseSchedule;
    }

    public String getPubdata() {
        return pubdata;
    }

    public void setPubdata(String pubdata) {
        this.pubdata = pubdata;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public Double getTotalscore() {
        return totalscore;
    }

    public void setTotalscore(Double totalscore) {
        this.totalscore = totalscore;
    }

    public Integer getMicrocourse() {
        return microcourse;
    }

    public void setMicrocourse(Integer microcourse) {
        this.microcourse = microcourse;
    }

    public String getPackurl() {
        return packurl;
    }

    public void setPackurl(String packurl) {
        this.packurl = packurl;
    }
}
