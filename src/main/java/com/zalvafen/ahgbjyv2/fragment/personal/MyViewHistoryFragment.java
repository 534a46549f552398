/*
 * A fragment whose onCreateView returns null and whose back-press handler always returns false, so
 * it shows no view of its own.
 */
package com.zalvafen.ahgbjyv2.fragment.personal;

import android.view.View;

import com.zalvafen.ahgbjyv2.fragment.BaseFragment;

public class MyViewHistoryFragment extends BaseFragment {


    public static BaseFragment newInstance(){return new MyViewHistoryFragment();}

    @Override
    protected View onCreateView() {
        return null;
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }
}
