/*
 * Paints the whole view with the grey paint, then the orange paint over a bottom band whose height
 * is progress hundredths of the view height, so the fill grows upward. setProgress clamps the
 * value and redraws.
 */
package com.zalvafen.ahgbjyv2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 竖直进度条（PK 比分）：灰色底，从下往上按 progress/100 填充
 */
public class VerticalProgressBar extends View {
    private static final int MAX = 100;
    private int progress;
    private Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VerticalProgressBar(Context context) {
        this(context, null);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bgPaint.setColor(Color.parseColor("#E0E0E0"));
        paint.setColor(Color.parseColor("#FB8C00"));
    }

    public void setProgress(int progress) {
        // Clamping to 0..100 keeps onDraw from filling above the top or inverting the band; for
        // example, 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, h, bgPaint);
        // The multiplication comes before the integer division. With h=200 and progress=37 the top
        // is 200-7400/100=126, a 74-pixel fill; dividing first would give 37/100=0 and no fill.
        canvas.drawRect(0, h - h * progress / MAX, w, h, paint);
    }
}
