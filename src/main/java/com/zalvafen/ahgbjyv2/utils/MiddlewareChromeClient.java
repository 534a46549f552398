package com.zalvafen.ahgbjyv2.utils;

import com.just.agentweb.MiddlewareWebChromeBase;

/**
 * The app's link in AgentWeb's chrome-client chain; pages override what they need and hand the rest on.
 */
public class MiddlewareChromeClient extends MiddlewareWebChromeBase {
}
