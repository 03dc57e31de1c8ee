/*
 * Stand-in for the Android WebRTC library (a native media engine that cannot load on a JVM).
 * Only the members that the SDK calls; the project README names it.
 */
package org.webrtc;

public class VideoRenderer {
    public static class I420Frame {
        public final int width;
        public final int height;

        public I420Frame(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
