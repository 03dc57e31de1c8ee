/*
 * Callbacks that PeerJSClient raises for registration, loss of the socket, and incoming media
 * offers and ICE candidates.
 */
package me.clique.sdk.webrtc.Screensharing;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface PeerJSClientEvents {
    void onPeerJSOpen();
    void onPeerJSClose();

    void onRecieveMediaCandidate(IceCandidate iceCandidate);
    void onRecieveMediaOffer(SessionDescription sessionDescription, String connectionId);
}
