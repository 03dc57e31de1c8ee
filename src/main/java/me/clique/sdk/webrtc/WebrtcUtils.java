package me.clique.sdk.webrtc;

import java.util.ArrayList;

public class WebrtcUtils {
    /**
     * No STUN or TURN servers are configured, so only host candidates are gathered.
     */
    public static AppRTCClient.SignalingParameters getSignalingParameters() {
        // A new, empty list on every call.
        return new AppRTCClient.SignalingParameters(new ArrayList<>());
    }
}
