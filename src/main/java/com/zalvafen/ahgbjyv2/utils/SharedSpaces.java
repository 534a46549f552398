package com.zalvafen.ahgbjyv2.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvafen.ahgbjyv2.AhgbjyApplication;

/**
 * 键值存储（SharedPreferences），如课程id -> 课程类别
 */
public class SharedSpaces {
    private static SharedSpaces instance;
    private SharedPreferences sp;

    private SharedSpaces(Context context) {
        sp = context.getSharedPreferences("SharedSpaces", Context.MODE_PRIVATE);
    }

    public static synchronized SharedSpaces get() {
        if (instance == null) {
            instance = new SharedSpaces(AhgbjyApplication.getContext());
        }
        return instance;
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public String get(String key) {
        return sp.getString(key, null);
    }

    public boolean exist(String key) {
        return sp.contains(key);
    }
}
