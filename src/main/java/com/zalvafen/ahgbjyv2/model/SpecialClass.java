/*
 * Mutable holder for one column entry: an id, a name, and two image paths and two links, one of
 * each pair for the app. All values are strings stored exactly as set.
 */
package com.zalvafen.ahgbjyv2.model;

//学习专栏
public class SpecialClass {

    private String id;

    private String name;

    private String imagePath;

    /**
     * Independent of imagePath: nothing here falls back from the app value to the other when one
     * is null.
     */
    private String appimagePath;

    private String url;

    private String appurl;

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

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getAppimagePath() {
        return appimagePath;
    }

    public void setAppimagePath(String appimagePath) {
        this.appimagePath = appimagePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppurl() {
        return appurl;
    }

    public void setAppurl(String appurl) {
        this.appurl = appurl;
    }
}
