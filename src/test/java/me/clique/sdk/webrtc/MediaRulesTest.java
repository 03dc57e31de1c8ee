/*
 * Unit-tests NetworkQualityTracker and Verto directly in their package. java.lang.reflect.Proxy
 * listeners log each call into events as the method name plus its first argument. The tracker gets
 * cumulative send stats and is judged in windows of five samples. Verto's socket client is swapped
 * for one that captures outgoing requests, so server messages can be fed in through
 * onSocketMessage and the replies checked.
 */
package me.clique.sdk.webrtc;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import me.clique.sdk.CallListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * How network quality is judged, and how Verto speaks JSON-RPC.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    final List<String> events = new ArrayList<>();

    /**
     * One ssrc send report whose packetsSent and packetsLost are cumulative totals, as WebRTC
     * reports them.
     */
    private StatsReport[] sent(int packets, int lost) {
        return new StatsReport[]{new StatsReport("ssrc_1_send", "ssrc", 0, new StatsReport.Value[]{
                new StatsReport.Value("packetsSent", String.valueOf(packets)), new StatsReport.Value("packetsLost", String.valueOf(lost))})};
    }

    @Test
    public void networkQualityIsJudgedOverWindowsOfFive() {
        CallListener listener = (CallListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{CallListener.class}, (proxy, method, args) -> events.add(method.getName() + ":" + args[0]));
        NetworkQualityTracker tracker = new NetworkQualityTracker(listener);
        int packets = 0;
        int lost = 0;
        // One lossy sample in a window is not enough.
        for (int i = 0; i < 5; i++) {
            packets += 100;
            lost += i == 0 ? 60 : 0;
            tracker.addPeerConnectionStat(sent(packets, lost));
        }
        assertEquals(0, events.size());
        // Two are: 60 lost of 160 is over 30%.
        for (int i = 0; i < 5; i++) {
            packets += 100;
            lost += i < 2 ? 60 : 0;
            tracker.addPeerConnectionStat(sent(packets, lost));
        }
        assertEquals("[onNetworkQualityChanged:true]", events.toString());
        // Still bad is not reported again; counters that restart count from zero; a clean window is good.
        for (int i = 0; i < 5; i++) {
            tracker.addPeerConnectionStat(sent(100 * (i + 1), 50 * (i + 1)));
        }
        // Measured from the previous 500 sent and 250 lost, the first sample adds 500 sent and
        // none lost. Later ones add 1000 and none lost, so the clean window reports good once.
        for (int i = 0; i < 5; i++) {
            tracker.addPeerConnectionStat(sent(1000 * (i + 1), 250));
        }
        assertEquals("[onNetworkQualityChanged:true, onNetworkQualityChanged:false]", events.toString());
    }

    /**
     * The id is inserted unquoted, so the numeric ids below arrive as JSON numbers.
     */
    private static String message(String method, String id, String params) {
        return "{\"jsonrpc\": \"2.0\", \"id\": " + id + ", \"method\": \"" + method + "\", \"params\": " + params + "}";
    }

    @Test
    public void vertoSpeaksJsonRpcForItsOwnCallOnly() throws Exception {
        Verto.Options options = new Verto.Options();
        options.setLogin("user");
        options.setPasswd("pwd");
        options.setSocketUrl("https://node.service.example:443/");
        Verto verto = new Verto(options, (Verto.VertoEvents) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{Verto.VertoEvents.class}, (proxy, method, args) -> events.add(method.getName() + (args == null ? "" : ":" + args[0]))));
        // The real client is kept only so it can be closed at the end.
        JSONRPCClient socket = verto.jsonrpcClient;
        List<JSONObject> sent = new ArrayList<>();
        verto.jsonrpcClient = new JSONRPCClient() {
            public void doJSONRequest(JSONObject request) { sent.add(request); }
            public void close() { }
        };
        // Version 2 makes outgoing requests carry "jsonrpc": "2.0", which is checked on the
        // invite.
        verto.jsonrpcClient.version = JSONRPCParams.Versions.VERSION_2;

        // A login result delivered as a plain reply produces onLoggedIn.
        verto.onSocketMessage("{\"jsonrpc\": \"2.0\", \"id\": 1, \"result\": {\"message\": \"logged in\"}}");
        // The invite carries the offer SDP, Verto's session id and the destination. The callId is
        // generated inside Verto and is read back for the messages that follow.
        verto.sendOfferSdp(new SessionDescription(SessionDescription.Type.OFFER, "offer-sdp"), "conference_7");
        JSONObject invite = sent.get(0);
        assertEquals("2.0", invite.getString("jsonrpc"));
        assertEquals("verto.invite", invite.getString("method"));
        assertEquals("offer-sdp", invite.getJSONObject("params").getString("sdp"));
        assertEquals(verto.sessionId, invite.getJSONObject("params").getString("sessid"));
        JSONObject dialog = invite.getJSONObject("params").getJSONObject("dialogParams");
        assertEquals("conference_7", dialog.getString("destination_number"));
        String callId = dialog.getString("callId");

        // Media for another callID is ignored; only the message for this call produces onGetMedia.
        verto.onSocketMessage(message("verto.media", "5", "{\"callID\": \"another-call\", \"sdp\": \"not ours\"}"));
        verto.onSocketMessage(message("verto.media", "6", "{\"callID\": \"" + callId + "\", \"sdp\": \"answer-sdp\"}"));
        // A server-side verto.answer request gets a reply that echoes its id 77 and names the
        // method in its result.
        verto.onSocketMessage(message("verto.answer", "77", "{\"callID\": \"" + callId + "\"}"));
        assertEquals("77", sent.get(1).getString("id"));
        assertEquals("verto.answer", sent.get(1).getJSONObject("result").getString("method"));
        verto.onSocketMessage(message("verto.bye", "8", "{\"callID\": \"" + callId + "\"}"));
        assertEquals("[onLoggedIn, onGetMedia:answer-sdp, onByeEvent]", events.toString());

        verto.sendBye();
        assertEquals(callId, sent.get(2).getJSONObject("params").getJSONObject("dialogParams").getString("callId"));
        // The bye reuses the invite's callId and takes the next request id after the invite, so
        // sending the answer reply did not use up an id.
        assertEquals(invite.getInt("id") + 1, sent.get(2).getInt("id"));
        socket.close();
    }
}
