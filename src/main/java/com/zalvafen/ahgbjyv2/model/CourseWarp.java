/*
 * Wraps a Course together with a separate Integer progress value named precent. The course
 * reference is stored as given and is not copied.
 */
package com.zalvafen.ahgbjyv2.model;

public class CourseWarp {

    private Course course;
    private Integer precent;

    public Course getCourse() {
        return course;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    public Integer getPrecent() {
        return precent;
    }

    public void setPrecent(Integer precent) {
        this.precent = precent;
    }

}
