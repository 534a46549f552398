package com.zalvafen.ahgbjyv2.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

public class VectorDrawableUtils {

    public static Drawable getDrawable(Context context, int drawableResId) {
        return ContextCompat.getDrawable(context, drawableResId);
    }

    //着色后的图形
    public static Drawable getDrawable(Context context, int drawableResId, int colorFilter) {
        Drawable drawable = DrawableCompat.wrap(getDrawable(context, drawableResId).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorFilter));
        return drawable;
    }
}
