/* Stand-in for QMUI's QMUIRoundButton (com.qmuiteam.qmui.widget.roundwidget), written for this project: a Button with a fully rounded background, filled with the layout's background colour and outlined in the text colour. */
package com.qmuiteam.qmui.widget.roundwidget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class QMUIRoundButton extends Button {

    private final GradientDrawable mBackground = new GradientDrawable();

    public QMUIRoundButton(Context context) {
        this(context, null);
    }

    public QMUIRoundButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    /**
     * QMUI's own round-button attributes, such as radius and border colour or width, are not read
     * here; the fill comes only from a plain android:background colour and the 1-pixel-per-density
     * stroke from the text colour.
     */
    public QMUIRoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Drawable old = getBackground();
        mBackground.setColor(old instanceof ColorDrawable ? ((ColorDrawable) old).getColor() : Color.TRANSPARENT);
        mBackground.setStroke((int) getResources().getDisplayMetrics().density, getCurrentTextColor());
        setBackground(mBackground);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBackground.setCornerRadius(Math.min(w, h) / 2f);
    }
}
