/*
 * Two screen helpers that look up system services from the given context: one reads the display
 * size, and the other hides the soft keyboard.
 */
package com.zalvafen.ahgbjyv2.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class DeviceUtils {

    //屏幕尺寸(px)
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    //关闭软键盘
    public static void closeInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token of the view's window identifies which input to hide; flag 0 requests no
        // special behaviour.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
