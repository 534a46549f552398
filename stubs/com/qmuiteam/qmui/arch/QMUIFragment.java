/* Stand-in for QMUI's QMUIFragment (com.qmuiteam.qmui.arch), written for this project: a support Fragment that builds its view once via onCreateView(), starts/pops fragments in the hosting QMUIFragmentActivity and passes fragment results. */
package com.qmuiteam.qmui.arch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class QMUIFragment extends Fragment {

    private View mBaseView;
    private int mResultCode = Activity.RESULT_CANCELED;
    private Intent mResultData;

    protected abstract View onCreateView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused when the fragment comes back from the back stack.
        if (mBaseView == null) {
            mBaseView = onCreateView();
        } else if (mBaseView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mBaseView.getParent()).removeView(mBaseView);
        }
        return mBaseView;
    }

    public QMUIFragmentActivity getBaseFragmentActivity() {
        return (QMUIFragmentActivity) getActivity();
    }

    protected void startFragment(QMUIFragment fragment) {
        getBaseFragmentActivity().startFragment(fragment);
    }

    protected void startFragmentForResult(QMUIFragment fragment, int requestCode) {
        fragment.setTargetFragment(this, requestCode);
        startFragment(fragment);
    }

    protected void startFragmentAndDestroyCurrent(QMUIFragment fragment) {
        startFragmentAndDestroyCurrent(fragment, true);
    }

    /**
     * This flag is ignored here. QMUI uses it to choose the transition shown when the replacing
     * fragment is later popped.
     */
    protected void startFragmentAndDestroyCurrent(QMUIFragment fragment, boolean useNewTransitionConfigWhenPop) {
        getBaseFragmentActivity().getSupportFragmentManager().popBackStack();
        startFragment(fragment);
    }

    protected void setFragmentResult(int resultCode, Intent data) {
        mResultCode = resultCode;
        mResultData = data;
    }

    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
    }

    protected void popBackStack() {
        if (getActivity() == null) {
            return;
        }
        if (getTargetFragment() instanceof QMUIFragment) {
            ((QMUIFragment) getTargetFragment()).onFragmentResult(getTargetRequestCode(), mResultCode, mResultData);
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else {
            getActivity().finish();
        }
    }

    protected void onBackPressed() {
        popBackStack();
    }

    protected boolean canDragBack() {
        return true;
    }
}
