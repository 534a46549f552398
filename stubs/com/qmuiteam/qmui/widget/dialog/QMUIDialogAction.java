/* Stand-in for QMUI's QMUIDialogAction (com.qmuiteam.qmui.widget.dialog), written for this project: one button of a QMUIDialog and its listener. */
package com.qmuiteam.qmui.widget.dialog;

public class QMUIDialogAction {

    public interface ActionListener {
        void onClick(QMUIDialog dialog, int index);
    }

    final CharSequence mText;
    final ActionListener mListener;

    public QMUIDialogAction(CharSequence text, ActionListener listener) {
        mText = text;
        mListener = listener;
    }
}
