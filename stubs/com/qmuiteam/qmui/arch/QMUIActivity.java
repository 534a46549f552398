/* Stand-in for QMUI's QMUIActivity (com.qmuiteam.qmui.arch), written for this project: the plain AppCompat base of the app's single-screen activities. */
package com.qmuiteam.qmui.arch;

import android.support.v7.app.AppCompatActivity;

/**
 * There is no swipe-back here, unlike QMUI's.
 */
public class QMUIActivity extends AppCompatActivity {
}
