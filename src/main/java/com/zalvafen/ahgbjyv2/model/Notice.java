/*
 * Plain holder for one notice-list item: four string fields set and read through setters and
 * getters, with no checks or conversion.
 */
package com.zalvafen.ahgbjyv2.model;

//通知公告
public class Notice {

    private String id;

    private String title;

    /**
     * Kept as the text it arrives in; no date parsing happens here.
     */
    private String date;

    private String detailurl;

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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDetailurl() {
        return detailurl;
    }

    public void setDetailurl(String detailurl) {
        this.detailurl = detailurl;
    }
}
