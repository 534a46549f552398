/* Stand-in for haozhang's SlantedTextView (com.haozhang.lib), written for this project: a slanted ribbon across the top-right corner carrying a short text. */
package com.haozhang.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class SlantedTextView extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private String text = "";

    public SlantedTextView(Context context) {
        this(context, null);
    }

    public SlantedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setSlantedBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        // Only the top-right corner is drawn, and its size comes from the view's size.
        // SlantedTextView reads its corner mode, slant length and text style from attributes.
        float l = Math.min(w, getHeight()) / 3f;
        path.reset();
        path.moveTo(w - 2 * l, 0);
        path.lineTo(w - l, 0);
        path.lineTo(w, l);
        path.lineTo(w, 2 * l);
        path.close();
        canvas.drawPath(path, backgroundPaint);
        textPaint.setTextSize(l * 0.4f);
        canvas.save();
        canvas.rotate(45, w - 0.75f * l, 0.75f * l);
        canvas.drawText(text, w - 0.75f * l, 0.75f * l - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        canvas.restore();
    }
}
