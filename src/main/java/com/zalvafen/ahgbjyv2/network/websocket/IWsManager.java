/*
 * Declares the contract for a WebSocket manager: start and stop the connection, read and set an
 * integer status, and send text or binary frames.
 */
package com.zalvafen.ahgbjyv2.network.websocket;

import okhttp3.WebSocket;

import okio.ByteString;

/**
 * Desc: WebSocket管理者接口
 */
interface IWsManager {
    void startConnect();
    void stopConnect();
    boolean isWsConnected();
    int getCurrentStatus();
    void setCurrentStatus(int currentStatus);
    boolean sendMessage(String msg);
    boolean sendMessage(ByteString byteString);
    WebSocket getWebSocket();
}
