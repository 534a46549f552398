/* Stand-in for AgentWeb's JsInterfaceHolder (com.just.agentweb), written for this project: adds JavaScript interfaces to the WebView. */
package com.just.agentweb;

import android.webkit.WebView;

public class JsInterfaceHolder {

    private final WebView mWebView;

    JsInterfaceHolder(WebView webView) {
        mWebView = webView;
    }

    public JsInterfaceHolder addJavaObject(String name, Object object) {
        // The object is added without checks, whereas AgentWeb first requires @JavascriptInterface
        // methods.
        mWebView.addJavascriptInterface(object, name);
        return this;
    }
}
