/*
 * Item in a selectable download list: a checked flag plus a sub-id string and a name.
 */
package com.zalvafen.ahgbjyv2.model;

//视屏缓存
public class DownLoadItemModel {

    /**
     * This is a package-private primitive boolean, so it defaults to false and code in this
     * package can reach it without the accessors.
     */
    boolean checked;

    private String subcid;

    private String name;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getSubcid() {
        return subcid;
    }

    public void setSubcid(String subcid) {
        this.subcid = subcid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
