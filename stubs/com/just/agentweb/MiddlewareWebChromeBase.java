/* Stand-in for AgentWeb's MiddlewareWebChromeBase (com.just.agentweb), written for this project: a chain link; each super call goes on to the next middleware, then to AgentWeb's own chrome client and the page's client. */
package com.just.agentweb;

public class MiddlewareWebChromeBase extends WebChromeClient {
}
