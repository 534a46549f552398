/* Stand-in for QMUI's QMUIGroupListView (com.qmuiteam.qmui.widget.grouplist), written for this project: a vertical list of titled sections of QMUICommonListItemView rows. */
package com.qmuiteam.qmui.widget.grouplist;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QMUIGroupListView extends LinearLayout {

    public QMUIGroupListView(Context context) {
        this(context, null);
    }

    public QMUIGroupListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QMUIGroupListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public static Section newSection(Context context) {
        return new Section(context);
    }

    public QMUICommonListItemView createItemView(CharSequence text) {
        QMUICommonListItemView item = new QMUICommonListItemView(getContext());
        item.setText(text);
        return item;
    }

    public static class Section {

        private final Context mContext;
        private CharSequence mTitle;
        private final List<QMUICommonListItemView> mItems = new ArrayList<>();

        public Section(Context context) {
            mContext = context;
        }

        public Section setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Section addItemView(QMUICommonListItemView itemView, View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
            mItems.add(itemView);
            return this;
        }

        public void addTo(QMUIGroupListView groupListView) {
            float density = mContext.getResources().getDisplayMetrics().density;
            if (mTitle != null) {
                TextView title = new TextView(mContext);
                title.setText(mTitle);
                title.setTextColor(Color.GRAY);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                title.setPadding((int) (16 * density), (int) (16 * density), (int) (16 * density), (int) (8 * density));
                groupListView.addView(title);
            }
            for (int i = 0; i < mItems.size(); i++) {
                if (i > 0) {
                    View divider = new View(mContext);
                    divider.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
                    groupListView.addView(divider, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                }
                groupListView.addView(mItems.get(i), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
