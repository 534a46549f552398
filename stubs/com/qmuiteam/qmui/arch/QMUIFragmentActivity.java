/* Stand-in for QMUI's QMUIFragmentActivity (com.qmuiteam.qmui.arch), written for this project: hosts QMUIFragments in the getContextViewId() container with a back stack. */
package com.qmuiteam.qmui.arch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

public abstract class QMUIFragmentActivity extends AppCompatActivity {

    protected abstract int getContextViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default content: one container; a subclass may replace it with a layout holding that id.
        FrameLayout container = new FrameLayout(this);
        container.setId(getContextViewId());
        setContentView(container);
    }

    public void startFragment(QMUIFragment fragment) {
        String tag = fragment.getClass().getSimpleName();
        // Commits with no transition animation, unlike QMUI, whose startFragment sets custom enter
        // and exit animations taken from the fragment's transition config.
        getSupportFragmentManager().beginTransaction()
                .replace(getContextViewId(), fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public QMUIFragment getCurrentFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(getContextViewId());
        return f instanceof QMUIFragment ? (QMUIFragment) f : null;
    }

    @Override
    public void onBackPressed() {
        QMUIFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
