/*
 * Wraps an OkHttp websocket and forwards its lifecycle and text messages to one MessageListener.
 * connect must run before send or close, since both use the socket it creates. A server close is
 * answered with a normal close, and onDisconnected follows.
 */
package me.clique.sdk.webrtc;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A text websocket on OkHttp; a message sent before the socket opens is queued and goes out
 * once it does. Listener calls arrive on OkHttp's reader thread.
 */
public class WebSocketClient extends WebSocketListener {

    public interface MessageListener {
        void onSocketMessage(String message);

        void onConnected();

        void onDisconnected();

        void onError(Exception e);
    }

    private static final String TAG = "Clique.SDK.WebSocket";
    /**
     * One OkHttpClient shared by every instance, so they share its connection pool and threads.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    private final MessageListener listener;
    private final String url;
    private WebSocket socket;

    public WebSocketClient(MessageListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    public void connect() {
        // newWebSocket returns at once; the connection opens in the background and onOpen reports
        // it.
        socket = httpClient.newWebSocket(new Request.Builder().url(url).build(), this);
    }

    public void send(String message) {
        // OkHttp's send returns false if the socket is closing or its queue is full; that result
        // is ignored here.
        socket.send(message);
    }

    public void close() {
        // 1000 is the normal-closure status code.
        socket.close(1000, null);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        listener.onConnected();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        listener.onSocketMessage(text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answering the peer's close completes the close handshake, which leads to onClosed.
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        listener.onDisconnected();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // After a failure OkHttp sends no onClosed, so the listener sees onError instead of
        // onDisconnected.
        Log.w(TAG, "Socket failure on " + url + ": " + t);
        // Throwables that are not Exceptions, such as Errors, are wrapped to fit the listener's
        // parameter type.
        listener.onError(t instanceof Exception ? (Exception) t : new Exception(t));
    }
}
