/*
 * Pairs a catalogname string with a schedule value. schedule is a boxed Long, so it is null until
 * set.
 */
package com.zalvafen.ahgbjyv2.model;

//课程进度
public class CourseSchedule {

    private String catalogname;

    private Long schedule;

    public String getCatalogname() {
        return catalogname;
    }

    public void setCatalogname(String catalogname) {
        this.catalogname = catalogname;
    }

    public Long getSchedule() {
        return schedule;
    }

    public void setSchedule(Long schedule) {
        this.schedule = schedule;
    }
}
