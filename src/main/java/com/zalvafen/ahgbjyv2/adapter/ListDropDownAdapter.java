/*
 * Adds nothing to GirdDropDownAdapter; its constructor passes the context and labels straight up.
 */
package com.zalvafen.ahgbjyv2.adapter;

import android.content.Context;

import java.util.List;

/**
 * 下拉菜单中的单列文字列表，选中行用主题色显示
 */
public class ListDropDownAdapter extends GirdDropDownAdapter {

    public ListDropDownAdapter(Context context, List<String> list) {
        super(context, list);
    }
}
