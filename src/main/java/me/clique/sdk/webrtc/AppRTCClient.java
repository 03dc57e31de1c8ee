/*
 * Types shared by the signaling side: the ICE server list a peer connection is built from, and the
 * callbacks a signaling channel raises for remote descriptions, candidates, close and errors.
 */
package me.clique.sdk.webrtc;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Signaling parameters and the events of a signaling channel.
 */
public interface AppRTCClient {

    class SignalingParameters {
        /**
         * May be empty, as WebrtcUtils builds it; the list is stored as passed.
         */
        public final List<PeerConnection.IceServer> iceServers;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    interface SignalingEvents {
        void onConnectedToRoom(SignalingParameters params);

        void onRemoteDescription(SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

        void onChannelClose();

        void onChannelError(String description);
    }
}
