/*
 * Supplies empty default callbacks for the WebSocket events (open, text or binary message,
 * reconnect, closing, closed and failure), so a subclass overrides only the events it cares about.
 */
package com.zalvafen.ahgbjyv2.network.websocket;

import okhttp3.Response;

import okio.ByteString;

/**
 * Desc: WebSocket 状态的回调
 */
public abstract class WsStatusListener {
    //开启的时候回调
    public void onOpen(Response response) {
    }

    //接收string数据的时候回调
    public void onMessage(String text) {
    }

    //接收byte 数据的时候回调
    public void onMessage(ByteString bytes) {
    }

    //连接错误或者断开的时候回调
    public void onReconnect() {
    }

    public void onClosing(int code, String reason) {
    }

    public void onClosed(int code, String reason) {
    }

    public void onFailure(Throwable t, Response response) {
    }

}
