/*
 * Sends the back key through handlerBackPress first. With its default of false, QMUIFragment's
 * normal handling runs, so subclasses only override that one method and leave onBackPressed alone.
 */
package com.zalvafen.ahgbjyv2.fragment;

import com.qmuiteam.qmui.arch.QMUIFragment;

/**
 * Base of the app's pages. A page that handles the back key itself returns true from
 * handlerBackPress(); otherwise the back key pops it as usual.
 */
public abstract class BaseFragment extends QMUIFragment {

    @Override
    protected void onBackPressed() {
        if (!handlerBackPress()) {
            super.onBackPressed();
        }
    }

    protected boolean handlerBackPress() {
        return false;
    }
}
