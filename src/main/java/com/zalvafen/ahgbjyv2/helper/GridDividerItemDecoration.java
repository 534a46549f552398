/*
 * Draws grid dividers for a RecyclerView using the drawable that the theme supplies for
 * android:listDivider. getItemOffsets reserves a gap below every cell and to the right of cells
 * outside the last column. onDraw then paints that drawable into the gaps of each visible child: a
 * horizontal strip under it and, when the column check passes, a vertical strip at its right.
 */
package com.zalvafen.ahgbjyv2.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * A single-attribute array passed to obtainStyledAttributes, so index 0 of the result is the
     * theme's android:listDivider drawable.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable mDivider;
    private int mSpanCount;
    private int margintop;

    public GridDividerItemDecoration(Context context, int spanCount, int margintop) {
        // The theme must define android:listDivider, because both overrides dereference mDivider
        // and getDrawable returns null when the attribute is absent. The drawable is read before
        // the TypedArray is recycled.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
        mSpanCount = spanCount;
        this.margintop = margintop;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        int childCount = parent.getChildCount();
        int bottom=0;
        int top=0;
        int right=0;
        int left=0;
        for (int i = 0; i < childCount; i++) {
            View childView = parent.getChildAt(i);
            // Adding one gives a 1-based index, and the modulo turns it into a column number. With
            // divisor 3, layout positions 0, 1 and 2 become 1, 2 and 0, and the 0 is then mapped
            // to mSpanCount.
            int position = parent.getChildLayoutPosition(childView) + 1;
            position = position%3;
            position = (position)==0?mSpanCount:position;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) childView
                    .getLayoutParams();
            // The strip starts just below the child's bottom margin and adds the current
            // translation, so it follows items that are being animated.
            top = childView.getBottom() + params.bottomMargin + Math.round(ViewCompat.getTranslationY(childView));
            bottom = top + mDivider.getIntrinsicHeight();
            left = childView.getRight()+params.rightMargin+Math.round(ViewCompat.getTranslationX(childView));
            // The drawable's intrinsic height is reused as the strip width. Because the horizontal
            // strip runs from the child's left edge out to this right value, it also fills the
            // corner where the two gaps meet.
            right = left + mDivider.getIntrinsicHeight();
            mDivider.setBounds(childView.getLeft(), top, right, bottom);
            mDivider.draw(canvas);
            //每列右侧分割线
            if(position<mSpanCount){
                // The vertical strip runs from the top of the RecyclerView (y = 0) down to the
                // bottom of this child's horizontal strip.
                mDivider.setBounds(left, 0, right, bottom);
                mDivider.draw(canvas);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // This uses the same 1-based index as onDraw, and mSpanCount must be non-zero or the
        // modulo throws. With mSpanCount 3, layout position 2 gives 3 % 3 == 0, so the last column
        // gets only a bottom gap. Position 0 gives 1, so that cell also reserves the drawable's
        // intrinsic width on its right.
        int position = parent.getChildLayoutPosition(view)+1;
        if((position)%mSpanCount>0){
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), mDivider.getIntrinsicHeight());
        }else{
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        }
    }
}
