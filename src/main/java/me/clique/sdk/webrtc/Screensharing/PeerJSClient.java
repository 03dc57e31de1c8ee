/*
 * Carries signalling over a WebSocket using JSON messages with a "type" and an optional "payload".
 * Incoming OPEN, OFFER and CANDIDATE messages are parsed and passed to the PeerJSClientEvents
 * listener, while PING is answered here with PONG. Local answers and ICE candidates go out in the
 * same envelope, with "src" and "dst" taken from the configuration. initWithConfiguration must run
 * before connect, any send or any socket callback, because it creates the socket and stores the
 * configuration and listener that the other methods read. A socket close and a socket error both
 * end in onPeerJSClose.
 */
package me.clique.sdk.webrtc.Screensharing;

import android.text.TextUtils;
import android.util.Log;

import me.clique.sdk.webrtc.WebSocketClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class PeerJSClient implements WebSocketClient.MessageListener {

    final static String TAG = "PeerJSClient";

    WebSocketClient ws;
    ScreensharingConfiguration parameters;
    PeerJSClientEvents peerJSClientEvents;

    @Override
    public void onSocketMessage(String message) {
        Log.i("PeerJSClient_RECV", "onSocketMessage: " + message);

        try {
            // Malformed text throws JSONException here, which the catch at the end turns into a
            // printed stack trace, so the message is dropped and the listener is not called.
            JSONObject jMessage = new JSONObject(message);
            // optString returns "" when "type" is missing, so the switch never sees null; a
            // missing or unknown type matches no case and is ignored.
            String type = jMessage.optString("type");
            // Null when "payload" is absent or is not an object; only OFFER and CANDIDATE read it,
            // and both check for null first.
            JSONObject payload = jMessage.optJSONObject("payload");

            switch (type) {
                case "OPEN":
                    // registration comlete
                    peerJSClientEvents.onPeerJSOpen();
                    break;
                case "PING":
                    // The keepalive reply goes back over the same socket without reaching the
                    // listener.
                    sendPong();
                    break;
                case "OFFER":
                    // offer inquiry from master, it needed for OFFERing screensharing
                    if (payload == null) {
                        throw new JSONException(TAG + ": payload for OFFER is empty");
                    }
                    String typeOffer = payload.optString("type");
                    String connectionIdOffer = payload.optString("connectionId");

                    // Only offers typed "media" reach the listener; any other type, including a
                    // missing one read as "", is dropped without error.
                    if (typeOffer.equals("media")) {
                        JSONObject sdpOfferJS = payload.optJSONObject("sdp");

                        if (sdpOfferJS == null) {
                            throw new JSONException(TAG + ": sdp for OFFER is empty");
                        }

                        String sdpTypeOffer = sdpOfferJS.optString("type");
                        String sdpOffer = sdpOfferJS.optString("sdp");

                        if (TextUtils.isEmpty(sdpTypeOffer) || TextUtils.isEmpty(sdpOffer) || TextUtils.isEmpty(connectionIdOffer)) {
                            new Exception(TAG + ": parameters is empty for OFFER");
                        }

                        // The "type" text is mapped to the WebRTC enum through its canonical form,
                        // for example "offer" to Type.OFFER.
                        SessionDescription sessionDescriptionOffer = new SessionDescription(SessionDescription.Type.fromCanonicalForm(sdpTypeOffer), sdpOffer);

                        // The connection id is handed on so that the answer and candidates can
                        // later be addressed to the same connection.
                        peerJSClientEvents.onRecieveMediaOffer(sessionDescriptionOffer, connectionIdOffer);
                    }
                    break;
                case "CANDIDATE":
                    // recieved candidate, installing to PeerConnection
                    if (payload == null) {
                        throw new JSONException(TAG + ": payload for CANDIDATE answer is empty");
                    }
                    String candidateType = payload.optString("type");
                    JSONObject candidate = payload.optJSONObject("candidate");

                    if (candidate == null) {
                        throw new JSONException(TAG + ": candidate for CANDIDATE answer is empty");
                    }

                    String candidateStr = candidate.optString("candidate");
                    String sdpMid = candidate.optString("sdpMid");
                    // Read as text so a JSON number also works: a value of 0 becomes "0" here and
                    // parseInt below turns it back into 0.
                    String sdpMLineIndex = candidate.optString("sdpMLineIndex");

                    if (TextUtils.isEmpty(candidateStr) || TextUtils.isEmpty(sdpMid) || TextUtils.isEmpty(sdpMLineIndex)) {
                        new Exception(TAG + ": candidate parameters is empty");
                    }

                    IceCandidate iceCandidate = new IceCandidate(sdpMid, Integer.parseInt(sdpMLineIndex), candidateStr);

                    // Candidates for other connection types are still parsed but then discarded.
                    if ("media".equals(candidateType)) {
                        peerJSClientEvents.onRecieveMediaCandidate(iceCandidate);
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void initWithConfiguration(ScreensharingConfiguration parameters, PeerJSClientEvents peerJSClientEvents) {
        this.peerJSClientEvents = peerJSClientEvents;
        this.parameters = parameters;

        // The client registers under its own src id, the same id later written into "src" of
        // outgoing messages; the token and domain come from the configuration.
        String host = String.format("%s/peermanager/peerjs?key=peerjs&id=%s&token=%s", parameters.getDomain(), parameters.getSrcString(), parameters.getUserToken());
        ws = new WebSocketClient(this, host);
    }

    /**
     * Opening the socket does not finish registration; that is signalled later by an OPEN message.
     */
    public void connect() {
        ws.connect();
    }

    public void disconnect() {
        ws.close();
    }

    private void sendPong() {
        JSONObject root = new JSONObject();

        try {
            root.put("type", "PONG");
            JSONObject payloadJS = new JSONObject();
            root.put("payload", payloadJS);

            payloadJS.put("msg", "pong");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent even if building the JSON failed, with whatever fields were set before the failure.
        send(root.toString());
    }

    /**
     * The caller picks the connection type, for example "media", and the connection id taken from
     * the received offer.
     */
    public void sendConnectionCandidate(IceCandidate candidate, String type, String connectionId) {
        JSONObject root = new JSONObject();

        try {
            root.put("type", "CANDIDATE");
            root.put("src", parameters.getSrcString());
            root.put("dst", parameters.getDstString());
            JSONObject payloadJS = new JSONObject();
            root.put("payload", payloadJS);

            payloadJS.put("connectionId", connectionId);
            payloadJS.put("type", type);

            JSONObject sdpJS = new JSONObject();
            payloadJS.put("candidate", sdpJS);

            // Written as a number, which the CANDIDATE parser above accepts because it reads the
            // field as text.
            sdpJS.put("sdpMLineIndex", candidate.sdpMLineIndex);
            sdpJS.put("sdpMid", candidate.sdpMid);
            sdpJS.put("candidate", candidate.sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        send(root.toString());
    }

    /**
     * Mirrors the OFFER layout parsed above, with the type fixed to "media" and the SDP nested
     * under "sdp".
     */
    public void sendMediaAnswer(SessionDescription sdp, String connectionId) {
        JSONObject root = new JSONObject();

        try {
            root.put("type", "ANSWER");
            root.put("src", parameters.getSrcString());
            root.put("dst", parameters.getDstString());

            JSONObject payloadJS = new JSONObject();
            root.put("payload", payloadJS);

            payloadJS.put("connectionId", connectionId);
            payloadJS.put("type", "media");

            JSONObject sdpJS = new JSONObject();
            payloadJS.put("sdp", sdpJS);

            // canonicalForm gives the lowercase wire name, for example "answer" for Type.ANSWER.
            sdpJS.put("type", sdp.type.canonicalForm());
            sdpJS.put("sdp", sdp.description);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        send(root.toString());
    }

    /**
     * Every outgoing message passes through here and is logged before it is sent.
     */
    private void send(String msg) {
        Log.i(TAG + "_SEND", msg);
        ws.send(msg);
    }

    @Override
    public void onConnected() {
        Log.i(TAG, "Connected");
    }

    @Override
    public void onDisconnected() {
        // The listener hears about a close through the same callback as an error, so it cannot
        // tell the two apart.
        peerJSClientEvents.onPeerJSClose();
        Log.i(TAG, "Disconnected");
    }

    @Override
    public void onError(Exception e) {
        peerJSClientEvents.onPeerJSClose();
        Log.e(TAG, "Error: " + e.getMessage());
    }
}
