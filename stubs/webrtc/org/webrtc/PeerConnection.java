/*
 * Stand-in for the Android WebRTC library (a native media engine that cannot load on a JVM).
 * Only the members that the SDK calls; the project README names it.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a connection without media: descriptions list one m-line per track (an answer mirrors
 * the offer), one host candidate is gathered after the first local description, ICE reports
 * CONNECTED once both descriptions are set, and the packet counters grow with no loss.
 */
public class PeerConnection {
    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddTrack(MediaStreamTrack track);
    }

    private static final Pattern MEDIA_LINE = Pattern.compile("^m=(\\w+)", Pattern.MULTILINE);

    private final Observer observer;
    private final List<String> localKinds = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean gathered;
    private boolean connected;
    private long packets;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void addTrack(MediaStreamTrack track) {
        localKinds.add(track instanceof VideoTrack ? "video" : "audio");
    }

    /**
     * Unlike the library, which calls its observers back later on its own signaling thread, this
     * stub calls back before returning.
     */
    public void createOffer(SdpObserver sdpObserver) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(localKinds)));
    }

    public void createAnswer(SdpObserver sdpObserver) {
        if (remoteDescription == null) {
            sdpObserver.onCreateFailure("No remote offer to answer");
            return;
        }
        List<String> kinds = new ArrayList<>();
        Matcher m = MEDIA_LINE.matcher(remoteDescription.description);
        while (m.find()) {
            kinds.add(m.group(1));
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(kinds)));
    }

    /**
     * Any description is accepted and onSetFailure is never called, while the library checks the
     * description first.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        if (!gathered) {
            gathered = true;
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        connectWhenReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        connectWhenReady();
    }

    /**
     * The candidate is ignored and true is always returned; the library passes it to ICE.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return true;
    }

    /**
     * The counters are made up: each call adds 50 packets sent and received with none lost, where
     * the library reports measured traffic.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        packets += 50;
        String sent = String.valueOf(packets);
        StatsReport send = new StatsReport("ssrc_1_send", "ssrc", System.currentTimeMillis(), new StatsReport.Value[]{
                new StatsReport.Value("packetsSent", sent), new StatsReport.Value("packetsLost", "0")});
        StatsReport recv = new StatsReport("ssrc_2_recv", "ssrc", System.currentTimeMillis(), new StatsReport.Value[]{
                new StatsReport.Value("packetsReceived", sent), new StatsReport.Value("packetsLost", "0")});
        statsObserver.onComplete(new StatsReport[]{send, recv});
        return true;
    }

    public void close() {
        connected = false;
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    private void connectWhenReady() {
        if (connected || localDescription == null || remoteDescription == null) {
            return;
        }
        connected = true;
        if (remoteDescription.description.contains("m=video")) {
            observer.onAddTrack(new VideoTrack("remote-video", 1280, 720));
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private static String describe(List<String> kinds) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs(UUID.randomUUID().getMostSignificantBits())
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < kinds.size(); i++) {
            boolean audio = "audio".equals(kinds.get(i));
            sdp.append("m=").append(kinds.get(i)).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111\r\n" : " 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\na=sendrecv\r\n")
                    .append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return sdp.toString();
    }
}
