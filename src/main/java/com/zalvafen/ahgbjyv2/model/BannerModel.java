/*
 * Holds one banner entry: display name, image location, an integer type and a string value. It has
 * only accessors and places no rules on the values.
 */
package com.zalvafen.ahgbjyv2.model;

//首页轮播图
public class BannerModel {

    private String name;

    private String imagePath;

    /**
     * Boxed Integer, so a missing value stays null rather than 0.
     */
    private Integer type;

    private String value;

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

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
