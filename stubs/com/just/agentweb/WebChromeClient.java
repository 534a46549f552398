/* Stand-in for AgentWeb's WebChromeClient (com.just.agentweb), written for this project: a WebChromeClient that hands each call on to the next client of the chain when it has one. */
package com.just.agentweb;

import android.webkit.ConsoleMessage;
import android.webkit.WebView;

/**
 * Only these three calls reach mDelegate. AgentWeb also forwards other callbacks, such as JS
 * dialogs and file choosers.
 */
public class WebChromeClient extends android.webkit.WebChromeClient {

    android.webkit.WebChromeClient mDelegate;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (mDelegate != null) mDelegate.onProgressChanged(view, newProgress);
        else super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (mDelegate != null) mDelegate.onReceivedTitle(view, title);
        else super.onReceivedTitle(view, title);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return mDelegate != null ? mDelegate.onConsoleMessage(consoleMessage) : super.onConsoleMessage(consoleMessage);
    }
}
