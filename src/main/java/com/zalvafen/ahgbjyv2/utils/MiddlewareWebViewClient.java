package com.zalvafen.ahgbjyv2.utils;

import com.just.agentweb.MiddlewareWebClientBase;

/**
 * The app's link in AgentWeb's web-client chain; pages override what they need and hand the rest on.
 */
public class MiddlewareWebViewClient extends MiddlewareWebClientBase {
}
