/* Stand-in for BottomBar's OnTabSelectListener (com.roughike.bottombar), written for this project. */
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
