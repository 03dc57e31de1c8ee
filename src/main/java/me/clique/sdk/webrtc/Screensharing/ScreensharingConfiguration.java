/*
 * Holder through which a screensharing session is configured: setters fill it and getters hand the
 * values out. The only derived values are the two peer ids, each built as the conference id, an
 * underscore and a user uuid. ProxyRenderer lets the drawing target change or be cleared while
 * frames keep arriving.
 */
package me.clique.sdk.webrtc.Screensharing;

import android.content.Context;

import me.clique.sdk.ConferenceEventsHandler;

import org.webrtc.VideoRenderer;

/**
 * What a screensharing session needs: the conference, this user, the sharing user and where the
 * shared screen is drawn.
 */
public class ScreensharingConfiguration {

    /**
     * Hands frames to the app's target renderer, and drops them while there is none.
     */
    public static class ProxyRenderer implements VideoRenderer.Callbacks {
        /**
         * Null until setTarget runs, and may be set back to null to stop drawing.
         */
        private VideoRenderer.Callbacks target;

        @Override
        synchronized public void renderFrame(VideoRenderer.I420Frame frame) {
            if (target == null) {
                return;
            }
            target.renderFrame(frame);
        }

        synchronized public void setTarget(VideoRenderer.Callbacks target) {
            this.target = target;
        }
    }

    private String conferenceId;
    private String domain;
    /**
     * This user's uuid, the second half of getSrcString.
     */
    private String userUuid;
    private String userToken;
    /**
     * The sharing user's uuid, the second half of getDstString.
     */
    private String ssUserUuid;
    private Context context;
    /**
     * A ProxyRenderer, so the drawing target can change without rebuilding this configuration.
     */
    private ProxyRenderer localProxyRender;
    private ConferenceEventsHandler conferenceEventsHandler;

    /**
     * This user's PeerJS id.
     */
    public String getSrcString() {
        return peerId(userUuid);
    }

    /**
     * The sharing user's PeerJS id.
     */
    public String getDstString() {
        // Uses ssUserUuid, so setSsUserUuid must run first or the id ends in "null".
        return peerId(ssUserUuid);
    }

    private String peerId(String uuid) {
        // With conferenceId "c1" and uuid "u2" this gives "c1_u2"; an unset field appears as the
        // text "null", as in "null_u2".
        return conferenceId + "_" + uuid;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public void setSsUserUuid(String ssUserUuid) {
        this.ssUserUuid = ssUserUuid;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ProxyRenderer getLocalProxyRender() {
        return localProxyRender;
    }

    public void setLocalProxyRender(ProxyRenderer localProxyRender) {
        this.localProxyRender = localProxyRender;
    }

    public ConferenceEventsHandler getConferenceEventsHandler() {
        return conferenceEventsHandler;
    }

    public void setConferenceEventsHandler(ConferenceEventsHandler conferenceEventsHandler) {
        this.conferenceEventsHandler = conferenceEventsHandler;
    }
}
