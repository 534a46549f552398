/*
 * A CoordinatorLayout behavior that holds its child against the bottom of the parent and moves it
 * down as an AppBarLayout scrolls away. onLayoutChild sets the resting position through the top
 * margin, and onDependentViewChanged then adds a vertical translation in proportion to the app
 * bar's offset.
 */
package com.zalvafen.ahgbjyv2.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class BottomNavigationViewBehavior extends CoordinatorLayout.Behavior<View> {

    public BottomNavigationViewBehavior() {
    }

    public BottomNavigationViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // Parent height minus child height puts the child flush with the bottom, e.g. 1920 - 168 =
        // 1752; it is set before super lays the child out, so that pass uses it.
        int margin = parent.getMeasuredHeight()-child.getMeasuredHeight();
        lp.topMargin = margin;
        return super.onLayoutChild(parent, child, layoutDirection);
    }


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Expects the app bar's behavior to be an AppBarLayout.Behavior. With offset -100, child
        // height 56 and app bar height 200, the integer product gives -(-5600/200) = 28, so the
        // child moves 28 px down.
        int topMargin = ((AppBarLayout.Behavior)((CoordinatorLayout.LayoutParams) dependency.getLayoutParams()).getBehavior()).getTopAndBottomOffset();
        float translationOffset = -(topMargin*child.getMeasuredHeight()/dependency.getMeasuredHeight());
        ViewCompat.setTranslationY(child, translationOffset);
        // Returning false reports that the child's size and position did not change; only its
        // translation did.
        return false;
    }
}
