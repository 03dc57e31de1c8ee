/*
 * Stand-in for the Android WebRTC library (a native media engine that cannot load on a JVM).
 * Only the members that the SDK calls; the project README names it.
 */
package org.webrtc;

public interface CameraEnumerator {
    interface CameraEventsHandler {
    }

    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    VideoCapturer createCapturer(String deviceName, CameraEventsHandler eventsHandler);
}
