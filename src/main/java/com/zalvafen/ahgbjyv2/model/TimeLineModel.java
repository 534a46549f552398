/*
 * One immutable entry: all six values are set once by the constructor and there are no setters, so
 * changing an entry means building a new one.
 */
package com.zalvafen.ahgbjyv2.model;

//笔记时间轴上的一条
public class TimeLineModel {

    private String message;

    private String date;

    /**
     * Holds the OrderStatus value passed in, unchanged; null is accepted.
     */
    private OrderStatus status;

    private String courseid;

    private String ccid;

    private String id;

    public TimeLineModel(String message, String date, OrderStatus status, String courseid, String ccid, String id) {
        this.message = message;
        this.date = date;
        this.status = status;
        this.courseid = courseid;
        this.ccid = ccid;
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public String getId() {
        return id;
    }
}
