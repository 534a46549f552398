/* Stand-in for AgentWeb's MiddlewareWebClientBase (com.just.agentweb), written for this project: a chain link; each super call goes on to the next middleware, then to AgentWeb's own client and the page's client. */
package com.just.agentweb;

public class MiddlewareWebClientBase extends WebViewClient {
}
