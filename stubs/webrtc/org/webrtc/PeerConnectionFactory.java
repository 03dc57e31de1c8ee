/*
 * Stand-in for the Android WebRTC library (a native media engine that cannot load on a JVM).
 * Only the members that the SDK calls; the project README names it.
 */
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        // ICE servers are ignored here.
        return new PeerConnection(observer);
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }
}
