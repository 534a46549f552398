/*
 * Shows a bitmap stretched to fill the whole view and then paints a white filled shape over its
 * lower part, so the picture seems to end in a curve that dips downward. The size comes from
 * onMeasure and is stored in fields that onDraw reads. The bitmap is kept in mBitmap, which is
 * filled by setImageBitmap, by setImageResource or, after inflation, from the drawable set in the
 * layout.
 */
package com.zalvafen.ahgbjyv2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 自定义ImageView，实现图片圆弧效果
 */
public class BlockView extends AppCompatImageView {
    // 屏幕宽
    private int width;
    // 屏幕高
    private int height;
    // 圆弧的宽
    private int arcWidth;
    // 下圆弧高
    private int arcHeight;
    // 定义画笔
    private Paint mPaint;
    // 定义路径
    private Path mPath;
    // 定义图片Bitmap对象
    private Bitmap mBitmap;
    // 图片的源区域和目标区域
    private Rect srcRect,dstRect;

    public BlockView(Context context) {
        this(context, null);
    }


    public BlockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Fills width and height with screen-based defaults so the fields hold values before the first
     * measure pass; onMeasure overwrites them.
     */
    public BlockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        width=context.getResources().getDisplayMetrics().widthPixels;
        height=context.getResources().getDisplayMetrics().heightPixels/2;
        mPaint = new Paint();
        //设置画笔颜色
        mPaint.setColor(Color.parseColor("#ffffff"));
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setAntiAlias(true);
        mPath = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an EXACTLY spec is used as given; AT_MOST and UNSPECIFIED fall back to the full
        // screen width and half the screen height, whatever limit the parent passes.
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        if(modeWidth == MeasureSpec.EXACTLY) {
            width = sizeWidth;
        } else {
            width = getContext().getResources().getDisplayMetrics().widthPixels;
        }

        if(modeHeight == MeasureSpec.EXACTLY) {
            height = sizeHeight;
        } else {
            height = getContext().getResources().getDisplayMetrics().heightPixels/2;
        }

        arcWidth = width;
        // The arc depth is half the view height, e.g. a height of 400 gives an arcHeight of 200.
        arcHeight = height / 2;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is never called, so only mBitmap is shown, stretched to width by height
        // whatever its aspect ratio; with no bitmap only the white shape is drawn.
        if (mBitmap != null) {
            srcRect = new Rect(0 ,0 ,mBitmap.getWidth() ,mBitmap.getHeight());
            dstRect = new Rect(0 ,0 ,width ,height);
            // 先将图片画上去
            canvas.drawBitmap(mBitmap, srcRect, dstRect, mPaint);
        }
        // The path object is reused on every frame, so it must be cleared first or segments from
        // earlier draws would pile up.
        mPath.reset();
        mPath.moveTo(0, height - arcHeight);
        // With height 400 the curve starts and ends at y 200, and its control point is at y 600,
        // so its middle reaches y 400, the bottom edge. The white fill is deepest at the sides and
        // shrinks to nothing at the centre.
        mPath.quadTo(width / 2, height + arcHeight, width, height - arcHeight);
        // 封闭圆弧下方的区域
        mPath.lineTo(width, height);
        mPath.lineTo(0, height);
        // 沿着path绘制下方圆弧
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The ImageView's own drawable is left unchanged; only mBitmap feeds onDraw.
        mBitmap = bm;
        invalidate();// 会重新调用onDraw
    }

    @Override
    public void setImageResource(int resId) {
        // Decodes a new bitmap on every call; if the resource cannot be decoded the result is
        // null, and only the white shape is drawn.
        mBitmap = BitmapFactory.decodeResource(getContext().getResources(), resId);
        invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // 得到ImageView中加载的图片，其本质就是一个BitmapDrawable 将其转化为mBitmap，方便绘制图片
        if(getDrawable() instanceof BitmapDrawable) {
            // Picks up a bitmap image set in the layout XML.
            mBitmap = ((BitmapDrawable)getDrawable()).getBitmap();
        }
    }

}
