/*
 * Plain data holder for one course: an id, text fields, counters, scores and several flags. Every
 * field is a nullable reference type with a direct getter and setter, and there is no validation
 * or derived value.
 */
package com.zalvafen.ahgbjyv2.model;

public class Course {

    private String id;

    private String name;

    private String imgurl;

    /**
     * Counters such as this one and popular are boxed Integer. A value that was never set stays
     * null, and auto-unboxing it into an int throws NullPointerException.
     */
    private Integer learncount;

    private Integer popular;

    /**
     * score and totalscore are independent nullable Double fields, and nothing here derives one
     * from the other or checks a range.
     */
    private Double score;

    private Integer newflag;

    private String techfrom;

    /**
     * Publication data and course length are stored as raw strings, so any parsing or format
     * checking is left to callers.
     */
    private String pubdata;

    private String courselen;
    private Integer tjflag;
    private Integer per;
    private Double totalscore;

    private Integer microcourse;

    private String teacherName;

    /**
     * type, like the flag fields above it, is a nullable Integer, and no set of allowed values is
     * enforced here.
     */
    private Integer type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public Integer getLearncount() {
        return learncount;
    }

    public void setLearncount(Integer learncount) {
        this.learncount = learncount;
    }

    public Integer getPopular() {
        return popular;
    }

    public void setPopular(Integer popular) {
        this.popular = popular;
    }

    public Double getScore() {
        return score;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public Integer getNewflag() {
        return newflag;
    }

    public void setNewflag(Integer newflag) {
        this.newflag = newflag;
    }

    public String getTechfrom() {
        return techfrom;
    }

    public void setTechfrom(String techfrom) {
        this.techfrom = techfrom;
    }

    public String getPubdata() {
        return pubdata;
    }

    public void setPubdata(String pubdata) {
        this.pubdata = pubdata;
    }

    public Integer getTjflag() {
        return tjflag;
    }

    public void setTjflag(Integer tjflag) {
        this.tjflag = tjflag;
    }

    public Integer getPer() {
        return per;
    }

    public void setPer(Integer per) {
        this.per = per;
    }

    public void setTotalscore(Double totalscore) {
        this.totalscore = totalscore;
    }

    public Double getTotalscore() {
        return totalscore;
    }

    public String getCourselen() {
        return courselen;
    }

    public void setCourselen(String courselen) {
        this.courselen = courselen;
    }

    public Integer getMicrocourse() {
        return microcourse;
    }

    public void setMicrocourse(Integer microcourse) {
        this.microcourse = microcourse;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }
}
