package com.zalvafen.ahgbjyv2.utils;

import android.widget.Toast;

import com.zalvafen.ahgbjyv2.AhgbjyApplication;

public class ToastUtils {

    public static void showToast(String msg) {
        Toast.makeText(AhgbjyApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(String msg) {
        Toast.makeText(AhgbjyApplication.getContext(), msg, Toast.LENGTH_LONG).show();
    }
}
