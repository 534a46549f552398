/* Stand-in for BottomBar (com.roughike.bottombar), written for this project: a row whose child views, declared in the layout with ids, are the tabs; the first one starts selected. */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Tabs here are the bar's child views from the layout, given equal widths; the library's BottomBar
 * builds its tabs from an XML resource named by bb_tabXmlResource.
 */
public class BottomBar extends LinearLayout {

    private OnTabSelectListener mListener;
    private View mSelected;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            LayoutParams lp = (LayoutParams) tab.getLayoutParams();
            lp.width = 0;
            lp.weight = 1;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTabWithId(v.getId());
                }
            });
        }
        if (getChildCount() > 0) select(getChildAt(0));
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mListener = listener;
        if (mSelected != null) listener.onTabSelected(mSelected.getId());
    }

    public void selectTabWithId(int tabId) {
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            if (tab.getId() == tabId && tab != mSelected) {
                select(tab);
                if (mListener != null) mListener.onTabSelected(tabId);
            }
        }
    }

    private void select(View tab) {
        mSelected = tab;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(child == tab);
            child.setAlpha(child == tab ? 1f : 0.6f);
        }
    }
}
