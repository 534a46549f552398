/*
 * Forwards upward scrolls to a registered OnShowbarListener: every scroll change whose new top
 * offset is smaller than the old one calls show(), and with no listener set it scrolls like a
 * plain WebView.
 */
package com.zalvafen.ahgbjyv2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView for AgentWeb that asks for the navigation bar (OnShowbarListener.show) when the page
 * is scrolled back up.
 */
public class ScrollAgentWebView extends WebView {
    private OnShowbarListener listener;

    public ScrollAgentWebView(Context context) {
        super(context);
    }

    public ScrollAgentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnShowbarListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // t and oldt are vertical offsets, so t < oldt means the content moved back toward the
        // top. For example, 300 to 280 calls show() and 280 to 300 does not; it fires on every
        // such step, not once per gesture.
        if (t < oldt && listener != null) {
            listener.show();
        }
    }

    public interface OnShowbarListener {
        void show();
    }
}
