/*
 * Stand-in for the Android WebRTC library (a native media engine that cannot load on a JVM).
 * Only the members that the SDK calls; the project README names it.
 */
package org.webrtc;

/**
 * There is no GL on this host: the context is only a handle the app can pass to its views.
 */
public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
