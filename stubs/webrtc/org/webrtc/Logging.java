/*
 * Stand-in for the Android WebRTC library (a native media engine that cannot load on a JVM).
 * Only the members that the SDK calls; see stubs/webrtc/README.md.
 */
package org.webrtc;

public class Logging {
    public static void d(String tag, String message) {
        System.out.println(tag + ": " + message);
    }
}
