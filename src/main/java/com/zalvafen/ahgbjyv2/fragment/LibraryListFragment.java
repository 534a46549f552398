/*
 * Shows the library layout under a top bar whose back button pops this fragment off the stack and
 * whose title is the app name.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.view.LayoutInflater;
import android.view.View;

import com.qmuiteam.qmui.widget.QMUITopBar;
import com.zalvafen.ahgbjyv2.R;

public class LibraryListFragment  extends BaseFragment {
    QMUITopBar mTopBar;
    @Override
    protected View onCreateView() {
        // Inflated without a parent, so the root view gets no layout params from a container here.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_library, null);
        mTopBar = view.findViewById(R.id.topbar);
        initTopBar();
        return view;
    }

    private void initTopBar() {

        mTopBar.addLeftBackImageButton()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popBackStack();
                    }
                });
        mTopBar.setTitle(R.string.app_name);
    }
    @Override
    protected boolean handlerBackPress() {
        return false;
    }
}
