/* Stand-in for AgentWeb's DefaultWebClient (com.just.agentweb), written for this project: the last client of the chain; shows the error page and keeps unknown schemes from loading. */
package com.just.agentweb;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class DefaultWebClient extends WebViewClient {

    public enum OpenOtherPageWays { DISALLOW }

    private final AgentWeb mAgentWeb;
    private final boolean mInterceptUnknownUrl;

    DefaultWebClient(AgentWeb agentWeb, boolean interceptUnknownUrl) {
        mAgentWeb = agentWeb;
        mInterceptUnknownUrl = interceptUnknownUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url) || unknown(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request) || unknown(request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (request.isForMainFrame()) mAgentWeb.showErrorPage();
    }

    /**
     * This stub only blocks unknown schemes. AgentWeb's DefaultWebClient also handles links such
     * as tel: and mailto: itself.
     */
    private boolean unknown(String url) {
        return mInterceptUnknownUrl && !url.startsWith("http:") && !url.startsWith("https:")
                && !url.startsWith("file:") && !url.startsWith("about:") && !url.startsWith("javascript:");
    }
}
