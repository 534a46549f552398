/*
 * Describes one home menu entry: the fragment class to open, its label, an address or text, an
 * icon resource id and whether login is needed. The constructor sets every value once, and only
 * getters follow.
 */
package com.zalvafen.ahgbjyv2.model;

//首页菜单项
public class ItemDescription {

    /**
     * Typed Class<?>, so nothing here checks that it is a fragment class.
     */
    private Class<?> fragmentClass;

    private String name;

    //网址或说明
    private String mKitDetailDescription;

    /**
     * A resource id, used as given.
     */
    private int iconRes;

    private boolean loginrequire;

    public ItemDescription(Class<?> fragmentClass, String name, String kitDetailDescription, int iconRes, boolean loginrequire) {
        this.fragmentClass = fragmentClass;
        this.name = name;
        this.mKitDetailDescription = kitDetailDescription;
        this.iconRes = iconRes;
        this.loginrequire = loginrequire;
    }

    public Class<?> getFragmentClass() {
        return fragmentClass;
    }

    public String getName() {
        return name;
    }

    /**
     * The getter name keeps the field's "m" prefix, so any caller or reflection lookup must use
     * getmKitDetailDescription.
     */
    public String getmKitDetailDescription() {
        return mKitDetailDescription;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isLoginrequire() {
        return loginrequire;
    }
}
