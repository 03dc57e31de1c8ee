/*
 * Stand-in for the Android WebRTC library (a native media engine that cannot load on a JVM).
 * Only the members that the SDK calls; the project README names it.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
