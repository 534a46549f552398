/*
 * Subclass of GirdDropDownAdapter that only passes the context and the string list to its
 * constructor.
 */
package com.zalvafen.ahgbjyv2.adapter;

import android.content.Context;

import java.util.List;

/**
 * 网格形式的下拉筛选项
 */
public class ConstellationAdapter extends GirdDropDownAdapter {

    public ConstellationAdapter(Context context, List<String> list) {
        super(context, list);
    }
}
