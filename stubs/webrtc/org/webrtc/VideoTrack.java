/*
 * Stand-in for the Android WebRTC library (a native media engine that cannot load on a JVM).
 * Only the members that the SDK calls; the project README names it.
 */
package org.webrtc;

/**
 * A remote video track. The stand-in has no decoder: each renderer added gets one blank frame
 * of the track's size, so the path from the connection to the app's view can be seen.
 */
public class VideoTrack extends MediaStreamTrack {
    private final int width;
    private final int height;

    public VideoTrack(String id, int width, int height) {
        super(id);
        this.width = width;
        this.height = height;
    }

    public void addRenderer(VideoRenderer renderer) {
        if (enabled()) {
            renderer.callbacks.renderFrame(new VideoRenderer.I420Frame(width, height));
        }
    }
}
