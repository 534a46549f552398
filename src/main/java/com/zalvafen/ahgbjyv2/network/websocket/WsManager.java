/*
 * Keeps one OkHttp WebSocket and mirrors its life cycle in an int status that all methods share
 * under the object lock. OkHttp invokes the listener on its own thread; each callback updates the
 * status there and reposts the event to wsStatusListener on the main looper. A close or failure
 * leads to tryReconnect, which posts reconnectRunnable with a growing delay, and that runnable
 * calls buildConnect again. stopConnect sets isManualClose, which blocks every later connect and
 * reconnect until startConnect clears it.
 */
package com.zalvafen.ahgbjyv2.network.websocket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Desc: OkHttp WebSocket 管理，状态回调在主线程；needReconnect 时断开后按 2s、4s … 最长 60s 间隔重连，
 * 直到 stopConnect。
 */
public class WsManager implements IWsManager {
    private static final String TAG = "WsManager";
    private static final int DISCONNECTED = -1;
    private static final int CONNECTING = 0;
    private static final int CONNECTED = 1;
    private static final int RECONNECT = 2;
    private static final long RECONNECT_INTERVAL = 2 * 1000;
    private static final long RECONNECT_MAX_TIME = 60 * 1000;

    private String wsUrl;
    private WebSocket mWebSocket;
    private OkHttpClient mOkHttpClient;
    private boolean isNeedReconnect;
    /**
     * Set by stopConnect and cleared by startConnect; while it is true, buildConnect and
     * tryReconnect return at once.
     */
    private boolean isManualClose = false;
    private int mCurrentStatus = DISCONNECTED;
    /**
     * Counts reconnect attempts since the last successful open; it selects the backoff step and is
     * reset by onOpen and by stopConnect.
     */
    private int reconnectCount = 0;
    private WsStatusListener wsStatusListener;
    private Handler wsMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs on the main thread after the backoff delay; because buildConnect is synchronized, it
     * still excludes the OkHttp thread.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (wsStatusListener != null) {
                wsStatusListener.onReconnect();
            }
            buildConnect();
        }
    };

    private WebSocketListener mWebSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, final Response response) {
            // The socket is stored only here, so send returns false until the handshake has
            // finished.
            mWebSocket = webSocket;
            setCurrentStatus(CONNECTED);
            reconnectCount = 0;
            wsMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (wsStatusListener != null) wsStatusListener.onOpen(response);
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            wsMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (wsStatusListener != null) wsStatusListener.onMessage(text);
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, final ByteString bytes) {
            wsMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (wsStatusListener != null) wsStatusListener.onMessage(bytes);
                }
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, final int code, final String reason) {
            // Answering the peer's close completes the handshake, so onClosed follows, and
            // onClosed is what triggers the reconnect.
            webSocket.close(code, reason);
            wsMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (wsStatusListener != null) wsStatusListener.onClosing(code, reason);
                }
            });
        }

        @Override
        public void onClosed(WebSocket webSocket, final int code, final String reason) {
            setCurrentStatus(DISCONNECTED);
            wsMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (wsStatusListener != null) wsStatusListener.onClosed(code, reason);
                }
            });
            // After stopConnect this returns at once, because isManualClose is set.
            tryReconnect();
        }

        @Override
        public void onFailure(WebSocket webSocket, final Throwable t, final Response response) {
            setCurrentStatus(DISCONNECTED);
            wsMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (wsStatusListener != null) wsStatusListener.onFailure(t, response);
                }
            });
            tryReconnect();
        }
    };

    public WsManager(Builder builder) {
        wsUrl = builder.wsUrl;
        isNeedReconnect = builder.needReconnect;
        mOkHttpClient = builder.mOkHttpClient;
    }

    /**
     * Set this before startConnect, or the onOpen event of the first connection can be dropped by
     * the null check.
     */
    public void setWsStatusListener(WsStatusListener wsStatusListener) {
        this.wsStatusListener = wsStatusListener;
    }

    @Override
    public synchronized void startConnect() {
        isManualClose = false;
        buildConnect();
    }

    @Override
    public synchronized void stopConnect() {
        isManualClose = true;
        // Removing the pending runnable cancels a reconnect that was already scheduled.
        wsMainHandler.removeCallbacks(reconnectRunnable);
        reconnectCount = 0;
        // close returns false when the socket is already closing or closed; cancel then drops it
        // at once.
        if (mWebSocket != null && !mWebSocket.close(1000, "normal close")) {
            mWebSocket.cancel();
        }
        mWebSocket = null;
        setCurrentStatus(DISCONNECTED);
    }

    @Override
    public synchronized boolean isWsConnected() {
        return mCurrentStatus == CONNECTED;
    }

    @Override
    public synchronized int getCurrentStatus() {
        return mCurrentStatus;
    }

    @Override
    public synchronized void setCurrentStatus(int currentStatus) {
        this.mCurrentStatus = currentStatus;
    }

    @Override
    public boolean sendMessage(String msg) {
        return send(msg);
    }

    @Override
    public boolean sendMessage(ByteString byteString) {
        return send(byteString);
    }

    @Override
    public WebSocket getWebSocket() {
        return mWebSocket;
    }

    private synchronized void buildConnect() {
        // Repeated startConnect calls and duplicate reconnect runnables stop here while a socket
        // is opening or open; DISCONNECTED and RECONNECT both pass.
        if (isManualClose || mCurrentStatus == CONNECTED || mCurrentStatus == CONNECTING) {
            return;
        }
        setCurrentStatus(CONNECTING);
        // A client from the Builder is used as given; otherwise one is created on the first
        // connect and reused for later reconnects.
        if (mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
        }
        Request request = new Request.Builder().url(wsUrl).build();
        mOkHttpClient.newWebSocket(request, mWebSocketListener);
    }

    private synchronized void tryReconnect() {
        if (!isNeedReconnect || isManualClose) {
            return;
        }
        setCurrentStatus(RECONNECT);
        // Worked delays: count 0 gives 2000 ms, 1 gives 4000, 4 gives 32000, and 5 gives 64000,
        // which is capped to 60000. The shift is held at 5, so later attempts stay at 60000
        // instead of shifting further.
        long delay = Math.min(RECONNECT_INTERVAL << Math.min(reconnectCount, 5), RECONNECT_MAX_TIME);
        reconnectCount++;
        Log.d(TAG, "reconnect in " + delay + "ms");
        // If both send and onFailure schedule a reconnect, the runnable runs twice; the second
        // buildConnect finds CONNECTING and returns.
        wsMainHandler.postDelayed(reconnectRunnable, delay);
    }

    private boolean send(Object msg) {
        boolean isSend = false;
        // Nothing is queued while connecting or reconnecting; the caller simply gets false.
        if (mWebSocket != null && mCurrentStatus == CONNECTED) {
            if (msg instanceof String) {
                isSend = mWebSocket.send((String) msg);
            } else if (msg instanceof ByteString) {
                isSend = mWebSocket.send((ByteString) msg);
            }
            // A false from OkHttp's send is treated as a broken link and starts the reconnect
            // schedule.
            if (!isSend) {
                tryReconnect();
            }
        }
        return isSend;
    }

    public static final class Builder {
        private Context mContext;
        private String wsUrl;
        /**
         * Reconnect stays on unless the caller turns it off.
         */
        private boolean needReconnect = true;
        private OkHttpClient mOkHttpClient;

        public Builder(Context val) {
            mContext = val;
        }

        /**
         * Must be set before startConnect; each connect builds its Request from this URL.
         */
        public Builder wsUrl(String val) {
            wsUrl = val;
            return this;
        }

        public Builder client(OkHttpClient val) {
            mOkHttpClient = val;
            return this;
        }

        public Builder needReconnect(boolean val) {
            needReconnect = val;
            return this;
        }

        public WsManager build() {
            return new WsManager(this);
        }
    }
}
