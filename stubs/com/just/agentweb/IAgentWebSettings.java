/* Stand-in for AgentWeb's IAgentWebSettings (com.just.agentweb), written for this project: applies settings to the WebView. */
package com.just.agentweb;

import android.webkit.WebView;

public interface IAgentWebSettings {
    IAgentWebSettings toSetting(WebView webView);
}
