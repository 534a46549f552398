/*
 * Mutable holder for one class record with seventeen fields, read and written through plain
 * getters and setters. Numeric fields use Float and Integer rather than primitives, so an absent
 * value stays null instead of becoming zero. Times and ids are kept as strings, and no parsing,
 * range check or cross-field rule is applied anywhere in the class.
 */
package com.zalvafen.ahgbjyv2.model;

//专题班
public class ThematicClass {

    private String id;

    private String title;

    private String content;

    private String explain;

    private String imagePath;

    /**
     * Stored as text; nothing checks its format or that it comes before endTime.
     */
    private String startTime;

    private String endTime;

    /**
     * Null when no score was set; unboxing it into a float, for example in arithmetic, throws
     * NullPointerException.
     */
    private Float thematicscore;

    /**
     * examid and surveyid are plain strings; an empty or null value is stored as given.
     */
    private String examid;

    private String surveyid;

    /**
     * quotaum and peoplenum are independent; nothing compares them or keeps one below the other.
     */
    private Integer quotaum;

    private Integer peoplenum;

    /**
     * Comparing type with == against an int literal unboxes it, so a null type throws
     * NullPointerException at that comparison.
     */
    private Integer type;

    private String specialtype;

    private Integer study;

    private String apptemplateurl;

    /**
     * An Integer like the other flags above, so null, zero and other values stay distinguishable.
     */
    private Integer issq;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Float getThematicscore() {
        return thematicscore;
    }

    public void setThematicscore(Float thematicscore) {
        this.thematicscore = thematicscore;
    }

    public String getExamid() {
        return examid;
    }

    public void setExamid(String examid) {
        this.examid = examid;
    }

    public String getSurveyid() {
        return surveyid;
    }

    public void setSurveyid(String surveyid) {
        this.surveyid = surveyid;
    }

    public Integer getQuotaum() {
        return quotaum;
    }

    public void setQuotaum(Integer quotaum) {
        this.quotaum = quotaum;
    }

    public Integer getPeoplenum() {
        return peoplenum;
    }

    public void setPeoplenum(Integer peoplenum) {
        this.peoplenum = peoplenum;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getSpecialtype() {
        return specialtype;
    }

    public void setSpecialtype(String specialtype) {
        this.specialtype = specialtype;
    }

    public Integer getStudy() {
        return study;
    }

    public void setStudy(Integer study) {
        this.study = study;
    }

    public String getApptemplateurl() {
        return apptemplateurl;
    }

    public void setApptemplateurl(String apptemplateurl) {
        this.apptemplateurl = apptemplateurl;
    }

    public Integer getIssq() {
        return issq;
    }

    public void setIssq(Integer issq) {
        this.issq = issq;
    }
}
