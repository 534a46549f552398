/* Stand-in for QMUI's QMUIEmptyView (com.qmuiteam.qmui.widget), written for this project: a centred placeholder that shows the android:text given in the layout. */
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Only shows the layout's android:text; QMUI's version adds a loading spinner, detail text and
 * button via show().
 */
public class QMUIEmptyView extends LinearLayout {

    public QMUIEmptyView(Context context) {
        this(context, null);
    }

    public QMUIEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QMUIEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        TextView title = new TextView(context);
        title.setText(a.getText(0));
        a.recycle();
        title.setTextColor(Color.GRAY);
        title.setGravity(Gravity.CENTER);
        addView(title);
    }
}
