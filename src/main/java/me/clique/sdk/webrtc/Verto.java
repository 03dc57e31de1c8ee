/*
 * Runs a JSON-RPC signalling session over a websocket. The constructor creates the client, assigns
 * a random session id and sends a login request. sendOfferSdp starts a call under a fresh call id,
 * sendBye ends it, and onSocketMessage passes incoming frames to the VertoEvents callback.
 * Requests sent through doVertoRequest carry the session id as "sessid". The call id set by
 * sendOfferSdp is shared state: it filters incoming messages and is reused by sendBye. While the
 * socket is connected, a timer sends an echo request at a fixed interval.
 */
package me.clique.sdk.webrtc;

import android.text.TextUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.clique.sdk.Log.LogSdk;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class Verto implements WebSocketClient.MessageListener{
    Options options;
    JSONRPCClient jsonrpcClient;
    String sessionId;

    VertoEvents vertoEvents;
    private String callId;
    public static final String TAG = "Verto.Socket";
    /**
     * Delay and period of the echo timer in milliseconds: 180000 ms means the first echo goes out
     * three minutes after connecting and then every three minutes.
     */
    private static final int PING_TIMEOUT = 180000;
    Timer pingTimer;

    /**
     * The session id has to exist before login() runs, because doVertoRequest stamps it onto the
     * login params.
     */
    public Verto(Options options, VertoEvents callback) {
        this.options = options;
        vertoEvents = callback;
        jsonrpcClient = JSONRPCSocketClient.create(options.getSocketUrl(), JSONRPCParams.Versions.VERSION_2, this);
        generateSessionId();
        login();
    }

    private void generateSessionId() {
        sessionId = String.valueOf(UUID.randomUUID());
    }

    private void login(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("login", options.getLogin());
            jsonObject.put("passwd", options.getPasswd());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        doVertoRequest("login", jsonObject);
    }

    public void sendOfferSdp(SessionDescription sdp, String confNumber){
        JSONObject jsonObject = new JSONObject();
        JSONObject dialogParams;
        // Each offer gets a new call id, and onSocketMessage drops frames whose callID differs, so
        // after this call frames tagged with an earlier call's id are ignored.
        callId = String.valueOf(UUID.randomUUID());

        try {
            dialogParams = new JSONObject();
            dialogParams.put("remote_caller_id_number", confNumber);
            // Flags are sent as the strings "true" and "false", not as JSON booleans.
            dialogParams.put("useStereo", "true");
            dialogParams.put("useCamera", "false");
            dialogParams.put("login", options.getLogin());
            dialogParams.put("useSpeak", "any");
            dialogParams.put("callId", callId);
            dialogParams.put("useVideo", "false");
            dialogParams.put("useMic", "any");
            dialogParams.put("screenshare", "false");
            dialogParams.put("caller_id_number", options.getLogin());
            dialogParams.put("remote_caller_id_name", "Conference call");
            dialogParams.put("destination_number", confNumber);

            jsonObject.put("dialogParams", dialogParams);
            // Only the SDP text is sent; the description's type field is not included.
            jsonObject.put("sdp", sdp.description);
            doVertoRequest("verto.invite", jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void close(){
        // Swaps in a callback that ignores every event before the client closes, so frames or
        // errors that arrive during or after close no longer reach the caller's handler.
        vertoEvents = new VertoEvents() {
            @Override
            public void onLoggedIn() {
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onGetMedia(String sdp) {
            }

            @Override
            public void onByeEvent() {

            }
        };
        jsonrpcClient.close();
    }

    public void sendBye(){
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject dialogParams = new JSONObject();
            dialogParams.put("login", options.getLogin());
            // Reuses the call id stored by the latest sendOfferSdp, so the bye refers to the most
            // recent offer.
            dialogParams.put("callId", callId);
            jsonObject.put("dialogParams", dialogParams);
            doVertoRequest("verto.bye", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies to a verto.answer request from the server: the response reuses that request's id,
     * and its result names the method. Unlike doVertoRequest, it adds no sessid.
     */
    public void sendAnswer(String id) {
        JSONObject jsonRequest = new JSONObject();
        try {
            JSONObject result = new JSONObject();
            result.put("method", "verto.answer");
            jsonRequest.put("result", result);
            jsonrpcClient.doRawRequest("verto.answer", id, jsonRequest);
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void invite(){

    }

    /**
     * Puts sessid into the caller's object itself, so the passed JSONObject is changed by this
     * call.
     */
    private void doVertoRequest(String method, JSONObject jsonObject){
        try {
            jsonObject.put("sessid", sessionId);
            jsonrpcClient.doRequest(method, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JSONRPCException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSocketMessage(String message) {
        try {
            JSONObject msg = new JSONObject(message);
            JSONObject result = msg.optJSONObject("result");
            String answer;
            if(result != null) {
                answer = result.optString("message");
                if("logged in".equals(answer)){
                    LogSdk.i("webrtcg","on logged in");
                    vertoEvents.onLoggedIn();
                }
            }

            String method = msg.optString("method");

            if (!msg.has("params")) return;

            JSONObject params = msg.getJSONObject("params");
            if (params != null) {
                String callID = params.optString("callID");
                LogSdk.i("Socket", "Callid " + callID + " " + callId);
                // An absent or empty callID passes the filter. For example, callID "abc" while
                // callId is "xyz" returns here, but callID "" goes on. Before any offer callId is
                // null, so every frame with a non-empty callID is dropped.
                if (!TextUtils.isEmpty(callID)) {
                    if (!callID.equals(callId)) {
                        return;
                    }
                }
            }

            if ("verto.media".equals(method)  && params != null) {
                String sdp = params.optString("sdp");
                // A verto.media frame with empty or missing sdp text is ignored.
                if (!TextUtils.isEmpty(sdp)) {
                    vertoEvents.onGetMedia(sdp);
                }
            }

            if ("verto.answer".equals(method)) {
                String id = msg.optString("id");
                // Without a request id there is nothing to reply to, so the answer is skipped.
                if (!TextUtils.isEmpty(id)) {
                    sendAnswer(id);
                }
            }

            // A bye fires onByeEvent whatever its params hold, once it has passed the callID
            // filter.
            if("verto.bye".equals(method)){
                vertoEvents.onByeEvent();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected() {
        startSendingPing();
    }

    @Override
    public void onDisconnected() {
        stopSendingPing();
    }

    /**
     * Sends an empty echo request. Like the other requests, failures are only printed, so a failed
     * ping does not stop the timer.
     */
    private void sendPing() {
        try {
            jsonrpcClient.doRequest("echo", new JSONObject());
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startSendingPing() {
        // Timer runs the task on its own background thread, so sendPing is called from off the
        // socket callback thread.
        pingTimer = new Timer();
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendPing();
            }
        }, PING_TIMEOUT, PING_TIMEOUT);
    }

    private void stopSendingPing() {
        // The null check makes a disconnect harmless when it comes twice or before any connect.
        if(pingTimer != null){
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    @Override
    public void onError(Exception e) {
        // Forwards socket errors to whatever callback is currently installed; after close() that
        // is the no-op one.
        vertoEvents.onError(e);
    }

    public interface VertoEvents{
        void onLoggedIn();
        void onError(Exception e);
        void onGetMedia(String sdp);
        void onByeEvent();
    }

    /**
     * Holds the connection settings. The constructor reads socketUrl once, while login and passwd
     * are read again for each request that needs them.
     */
    static class Options{
        private String login;
        private String passwd;
        private String socketUrl;
        private String tag;
        private String localTag;


        public String getLogin() {
            return login;
        }

        public void setLogin(String login) {
            this.login = login;
        }

        public String getPasswd() {
            return passwd;
        }

        public void setPasswd(String passwd) {
            this.passwd = passwd;
        }

        public String getSocketUrl() {
            return socketUrl;
        }

        public void setSocketUrl(String socketUrl) {
            this.socketUrl = socketUrl;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getLocalTag() {
            return localTag;
        }

        public void setLocalTag(String localTag) {
            this.localTag = localTag;
        }
    }
}
