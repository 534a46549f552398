/*
 * Empty abstract base for fragment-hosting activities; it adds nothing to QMUIFragmentActivity.
 */
package com.zalvafen.ahgbjyv2.activity;

import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

public abstract class BaseFragmentActivity extends QMUIFragmentActivity {

}
