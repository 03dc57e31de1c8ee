/*
 * Runs one screensharing session by pairing PeerJSClient for signalling with a
 * PeerConnectionClient for media, and it listens to PeerJSClient's events. The flow is
 * initWithConfiguration, then start, which posts the render context on EventBus and opens
 * signalling. Registration triggers askScreensharing. An incoming media offer stores the offer and
 * its connection id, then builds the peer connection, whose answer and ICE candidates are sent
 * back tagged with that id. ICE connection posts ConnectedEvent, while a signalling close, an ICE
 * disconnect or a peer error reports a stop to the conference listener on the main thread.
 */
package me.clique.sdk.webrtc.Screensharing;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.clique.sdk.ConferenceEventsListener;
import me.clique.sdk.webrtc.PeerConnectionClient;
import me.clique.sdk.webrtc.WebrtcUtils;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

public class ScreensharingClient implements PeerJSClientEvents {
    final static String TAG = "SSClientPeerJS";

    /**
     * EventBus message that carries the media client's EGL render context to subscribers when a
     * session starts.
     */
    public static class StartEvent {
        private EglBase.Context context;

        public StartEvent(EglBase.Context context){
            this.context = context;
        }

        public EglBase.Context getContext() {
            return context;
        }
    }

    public static class ConnectedEvent {}
    public static class StopEvent {}

    ScreensharingConfiguration screensharingConfiguration;
    PeerJSClient peerJSClient;
    PeerConnectionClient mediaConnectionClient;
    /**
     * Set from each received offer; the peer connection callbacks read it later to address the
     * answer and candidates.
     */
    String mediaConnectionId;
    SessionDescription mediaOfferDesc;
    Handler handler;
    ConferenceEventsListener conferenceEventsListener;


    /**
     * Must run before start, stop or any callback, because it creates every collaborator they use.
     */
    public void initWithConfiguration(ScreensharingConfiguration configuration) {


        peerJSClient = new PeerJSClient();
        screensharingConfiguration = configuration;
        peerJSClient.initWithConfiguration(screensharingConfiguration, this);
        // Bound to the main looper so stop notifications reach the conference listener on the UI
        // thread, whatever thread raised them.
        handler = new Handler(configuration.getContext().getMainLooper());
        mediaConnectionClient = new PeerConnectionClient(configuration.getContext());
        conferenceEventsListener = configuration.getConferenceEventsHandler().getConferenceEventsListener();
    }

    public void start() {
        // The start event is posted before signalling connects, so subscribers get the render
        // context before any offer can arrive.
        EventBus.getDefault().post(new StartEvent(mediaConnectionClient.getRenderContext()));
        peerJSClient.connect();
    }

    private void sendEventScreensharingStop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                conferenceEventsListener.onScreenshareStop();
            }
        });
    }

    /**
     * After this the media client is null, so a candidate arriving late is ignored by
     * onRecieveMediaCandidate, and a second stop skips the close.
     */
    public void stop() {
        peerJSClient.disconnect();

        if (mediaConnectionClient != null) {
            mediaConnectionClient.close();
            mediaConnectionClient = null;
        }
    }

    // ----------------------- PeerJS Client Interface -------------

    @Override
    public void onPeerJSOpen() {
        // peerJS registration has been successful, asking for screensharing
        screensharingConfiguration.getConferenceEventsHandler().askScreensharing();
    }

    /**
     * Only notifies the listener; it neither disconnects signalling nor closes the media
     * connection.
     */
    @Override
    public void onPeerJSClose() {
        // peerJS connection has some error
        // close screensharing if it that ongoing
        sendEventScreensharingStop();
    }

    @Override
    public void onRecieveMediaCandidate(IceCandidate iceCandidate) {
        Log.i(TAG + "_MEDIA", "onRecieveMediaCandidate");
        // A null client here means stop has already run, and the candidate is dropped.
        if (mediaConnectionClient != null) {
            mediaConnectionClient.addRemoteIceCandidate(iceCandidate);
        }
    }

    /**
     * A front-facing camera is tried first, then any other; the method returns null when no device
     * yields a capturer.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * The order is factory, peer connection, remote offer, answer; the answer itself arrives
     * asynchronously through onLocalDescription.
     */
    private void createMediaPeer() {
        mediaConnectionClient.setAudioEnabled(true);
        mediaConnectionClient.setVideoEnabled(true);
        PeerConnectionClient.PeerConnectionParameters peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                true,
                false,
                false,
                0,
                0,
                0,
                0,
                "",
                false,
                false,
                0,
                "",
                true,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                null
        );

        mediaConnectionClient.createPeerConnectionFactory(peerConnectionParameters, new PeerConnectionClient.PeerConnectionEvents() {
            @Override
            public void onLocalDescription(SessionDescription sdp) {
                Log.i(TAG + "_MEDIA", "onLocalDescription ");
                // The answer is addressed to the connection id taken from the offer that started
                // this peer.
                peerJSClient.sendMediaAnswer(sdp, mediaConnectionId);
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                Log.i(TAG + "_MEDIA", "onIceCandidate ");
                peerJSClient.sendConnectionCandidate(candidate, "media", mediaConnectionId);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
                Log.i(TAG + "_MEDIA", "onIceCandidatesRemoved");
            }

            @Override
            public void onIceConnected() {
                Log.i(TAG + "_MEDIA", "onIceConnected");
                // Subscribers learn here that media is flowing.
                EventBus.getDefault().post(new ConnectedEvent());
            }

            @Override
            public void onIceDisconnected() {
                Log.i(TAG + "_MEDIA", "onIceDisconnected");
                // An ICE drop is reported as the end of screensharing, the same as a signalling
                // close.
                sendEventScreensharingStop();
            }

            @Override
            public void onPeerConnectionClosed() {
                Log.i(TAG + "_MEDIA", "onPeerConnectionClosed");
            }

            @Override
            public void onPeerConnectionStatsReady(StatsReport[] reports) {
                Log.i(TAG + "_MEDIA", "onPeerConnectionStatsReady");
            }

            @Override
            public void onPeerConnectionError(String description) {
                Log.i(TAG + "_MEDIA", "onPeerConnectionError");
                sendEventScreensharingStop();
            }


            @Override
            public void onIceGatheringStateComplete() {

            }
        });

        List<VideoRenderer.Callbacks> remoteRenderers = new ArrayList<>();
        // The incoming remote video is drawn into the configuration's local proxy renderer.
        remoteRenderers.add(screensharingConfiguration.getLocalProxyRender());

        mediaConnectionClient.createPeerConnection(
                null,
                remoteRenderers,
                createCameraCapturer(new Camera1Enumerator(false)),
                WebrtcUtils.getSignalingParameters()
        );
        // The remote offer must be set before createAnswer, because WebRTC builds an answer from
        // the current remote description.
        mediaConnectionClient.setRemoteDescription(mediaOfferDesc);
        mediaConnectionClient.createAnswer();
    }

    @Override
    public void onRecieveMediaOffer(SessionDescription sessionDescription, String connectionId) {
        // Both fields are stored before createMediaPeer because it and its callbacks read them; a
        // later offer overwrites them and builds a new peer on the same client.
        mediaOfferDesc = sessionDescription;
        mediaConnectionId = connectionId;
        createMediaPeer();
    }
}
