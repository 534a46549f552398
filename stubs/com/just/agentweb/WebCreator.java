/* Stand-in for AgentWeb's WebCreator (com.just.agentweb), written for this project: gives the WebView. */
package com.just.agentweb;

import android.webkit.WebView;

public class WebCreator {

    private final WebView mWebView;

    WebCreator(WebView webView) {
        mWebView = webView;
    }

    public WebView getWebView() {
        return mWebView;
    }
}
