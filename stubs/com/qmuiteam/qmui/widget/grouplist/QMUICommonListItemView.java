/* Stand-in for QMUI's QMUICommonListItemView (com.qmuiteam.qmui.widget.grouplist), written for this project: a list row with icon, text, detail text and a chevron or custom accessory. */
package com.qmuiteam.qmui.widget.grouplist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class QMUICommonListItemView extends RelativeLayout {

    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;
    public static final int ACCESSORY_TYPE_NONE = 0;
    public static final int ACCESSORY_TYPE_CHEVRON = 1;
    public static final int ACCESSORY_TYPE_CUSTOM = 3;

    private final ImageView mImageView;
    private final LinearLayout mTextLayout;
    private final TextView mTextView;
    private final TextView mDetailTextView;
    private final FrameLayout mAccessoryView;
    private int mAccessoryType = ACCESSORY_TYPE_NONE;

    public QMUICommonListItemView(Context context) {
        this(context, null);
    }

    public QMUICommonListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QMUICommonListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int pad = dp(16);
        setPadding(pad, dp(8), pad, dp(8));
        setMinimumHeight(dp(56));
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(0xEE, 0xEE, 0xEE)));
        bg.addState(new int[0], new ColorDrawable(Color.WHITE));
        setBackground(bg);

        mImageView = new ImageView(context);
        mImageView.setId(View.generateViewId());
        mImageView.setVisibility(GONE);
        LayoutParams imageLp = new LayoutParams(dp(24), dp(24));
        imageLp.addRule(ALIGN_PARENT_LEFT);
        imageLp.addRule(CENTER_VERTICAL);
        imageLp.rightMargin = dp(12);
        addView(mImageView, imageLp);

        mAccessoryView = new FrameLayout(context);
        mAccessoryView.setId(View.generateViewId());
        LayoutParams accessoryLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        accessoryLp.addRule(ALIGN_PARENT_RIGHT);
        accessoryLp.addRule(CENTER_VERTICAL);
        addView(mAccessoryView, accessoryLp);

        mTextLayout = new LinearLayout(context);
        mTextLayout.setGravity(Gravity.CENTER_VERTICAL);
        mTextView = new TextView(context);
        mTextView.setTextColor(Color.BLACK);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mDetailTextView = new TextView(context);
        mDetailTextView.setTextColor(Color.GRAY);
        mDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mDetailTextView.setVisibility(GONE);
        mTextLayout.addView(mTextView);
        mTextLayout.addView(mDetailTextView);
        LayoutParams textLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textLp.addRule(RIGHT_OF, mImageView.getId());
        textLp.addRule(LEFT_OF, mAccessoryView.getId());
        textLp.addRule(CENTER_VERTICAL);
        addView(mTextLayout, textLp);
        setOrientation(HORIZONTAL);
    }

    /**
     * This setter is package-private in the stub, so outside this package only
     * QMUIGroupListView.createItemView can set the main text; in QMUI it is public.
     */
    void setText(CharSequence text) {
        mTextView.setText(text);
    }

    public void setDetailText(CharSequence text) {
        mDetailTextView.setText(text);
        mDetailTextView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    public void setImageDrawable(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
        mImageView.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public void setOrientation(int orientation) {
        boolean horizontal = orientation == HORIZONTAL;
        mTextLayout.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mTextView.setLayoutParams(horizontal
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setAccessoryType(int type) {
        mAccessoryType = type;
        mAccessoryView.removeAllViews();
        // Type 2, which is QMUI's switch accessory, shows nothing in this stub because only the
        // chevron is drawn.
        if (type == ACCESSORY_TYPE_CHEVRON) {
            TextView chevron = new TextView(getContext());
            chevron.setText("\u203A");
            chevron.setTextColor(Color.LTGRAY);
            chevron.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            chevron.setPadding(dp(8), 0, 0, 0);
            mAccessoryView.addView(chevron);
        }
    }

    public void addAccessoryCustomView(View view) {
        if (mAccessoryType == ACCESSORY_TYPE_CUSTOM) {
            mAccessoryView.addView(view);
        }
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
