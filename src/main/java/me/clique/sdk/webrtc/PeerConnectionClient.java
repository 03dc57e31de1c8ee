/*
 * Wraps one WebRTC PeerConnection for audio calls with optional remote video. Callers call
 * createPeerConnectionFactory, then createPeerConnection, then createOffer or createAnswer along
 * with setRemoteDescription. Each of these queues a task on a single-thread executor, so the
 * factory exists before the connection is built and steps run in call order. Most events are
 * re-queued on that executor before reaching PeerConnectionEvents, while onAddTrack and the SDP
 * create callback act directly on WebRTC's thread. close cancels stats polling, tears the
 * connection down on the executor and then reports onPeerConnectionClosed.
 */
package me.clique.sdk.webrtc;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * One peer connection: audio always, remote video when the parameters ask for it. All work runs
 * on one background thread, so every event arrives after the call that caused it has returned.
 */
public class PeerConnectionClient {
	private static final String TAG = "PCRTCClient";
	/**
	 * Id given to the one local audio track.
	 */
	private static final String AUDIO_TRACK_ID = "ARDAMSa0";

	/**
	 * The callers' full set of call options; only videoCallEnabled changes what this client does.
	 */
	public static class PeerConnectionParameters {
		public final boolean videoCallEnabled;

		/**
		 * Every argument after the first is discarded.
		 */
		public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing, int videoWidth,
				int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec, boolean videoCodecHwAcceleration,
				boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec, boolean noAudioProcessing,
				boolean aecDump, boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
				boolean disableBuiltInNS, boolean enableLevelControl, boolean disableWebRtcAGCAndHPF,
				boolean saveInputAudioToFile, boolean useLegacyAudioDevice, Object dataChannelParameters) {
			this.videoCallEnabled = videoCallEnabled;
		}
	}

	/**
	 * All of these but onPeerConnectionStatsReady are invoked from tasks on the executor; stats
	 * come straight from the stats observer.
	 */
	public interface PeerConnectionEvents {
		void onLocalDescription(SessionDescription sdp);

		void onIceCandidate(IceCandidate candidate);

		void onIceCandidatesRemoved(IceCandidate[] candidates);

		void onIceConnected();

		void onIceDisconnected();

		void onPeerConnectionClosed();

		void onPeerConnectionStatsReady(StatsReport[] reports);

		void onPeerConnectionError(String description);

		void onIceGatheringStateComplete();
	}

	// One thread at most, which ends when idle, so a closed client leaves no thread behind.
	private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Its context is handed to renderers through getRenderContext.
	 */
	private final EglBase rootEglBase = EglBase.create();
	private final PCObserver pcObserver = new PCObserver();
	private final SDPObserver sdpObserver = new SDPObserver();
	private PeerConnectionParameters peerConnectionParameters;
	private PeerConnectionEvents events;
	private PeerConnectionFactory factory;
	private PeerConnection peerConnection;
	private AudioTrack localAudioTrack;
	private VideoTrack remoteVideoTrack;
	private List<VideoRenderer.Callbacks> remoteRenders;
	/**
	 * Remembered so a track created later starts in the last requested state.
	 */
	private boolean enableAudio = true;
	/**
	 * Applied to the remote video track when it arrives in onAddTrack.
	 */
	private boolean renderVideo = true;
	private Timer statsTimer;
	/**
	 * Holds a created description until its local set succeeds. onSetSuccess also fires for remote
	 * descriptions, and a null here tells the two apart.
	 */
	private SessionDescription localSdp;

	/**
	 * The context is not used.
	 */
	public PeerConnectionClient(Context context) {
	}

	public EglBase.Context getRenderContext() {
		return rootEglBase.getEglBaseContext();
	}

	public void createPeerConnectionFactory(final PeerConnectionParameters peerConnectionParameters, final PeerConnectionEvents events) {
		this.peerConnectionParameters = peerConnectionParameters;
		this.events = events;
		// Built on the executor, so tasks queued later, which dereference factory, run after it
		// exists. createPeerConnection called without this first fails with a NullPointerException
		// inside its task.
		executor.execute(() -> factory = new PeerConnectionFactory());
	}

	/**
	 * The local renderer and capturer are for a local video preview, which this SDK never sends;
	 * both may be null.
	 */
	public void createPeerConnection(VideoRenderer.Callbacks localRender, List<VideoRenderer.Callbacks> remoteRenders,
			VideoCapturer videoCapturer, final AppRTCClient.SignalingParameters signalingParameters) {
		// Kept for onAddTrack, which attaches each one to the remote video track; a null list
		// means no remote video is drawn.
		this.remoteRenders = remoteRenders;
		executor.execute(() -> {
			peerConnection = factory.createPeerConnection(signalingParameters.iceServers, pcObserver);
			localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID);
			localAudioTrack.setEnabled(enableAudio);
			// Only audio is added; no local video track is ever sent.
			peerConnection.addTrack(localAudioTrack);
			Log.i(TAG, "Peer connection created, video " + peerConnectionParameters.videoCallEnabled);
		});
	}

	public void createOffer() {
		executor.execute(() -> {
			// Called before the createPeerConnection task has run, or after close, this does
			// nothing.
			if (peerConnection != null) {
				peerConnection.createOffer(sdpObserver);
			}
		});
	}

	public void createAnswer() {
		executor.execute(() -> {
			if (peerConnection != null) {
				peerConnection.createAnswer(sdpObserver);
			}
		});
	}

	public void setRemoteDescription(final SessionDescription sdp) {
		executor.execute(() -> {
			if (peerConnection != null) {
				// sdpObserver also gets this set's success, but localSdp is null then, so nothing
				// is reported.
				peerConnection.setRemoteDescription(sdpObserver, sdp);
			}
		});
	}

	public void addRemoteIceCandidate(final IceCandidate candidate) {
		executor.execute(() -> {
			if (peerConnection != null) {
				// Candidates that arrive before the connection exists are dropped, not buffered.
				peerConnection.addIceCandidate(candidate);
			}
		});
	}

	public void setAudioEnabled(final boolean enable) {
		executor.execute(() -> {
			// Stored even when there is no track yet, so createPeerConnection applies it later.
			enableAudio = enable;
			if (localAudioTrack != null) {
				localAudioTrack.setEnabled(enableAudio);
			}
		});
	}

	public void setVideoEnabled(final boolean enable) {
		executor.execute(() -> {
			renderVideo = enable;
			if (remoteVideoTrack != null) {
				remoteVideoTrack.setEnabled(renderVideo);
			}
		});
	}

	/**
	 * While enabled, stats of the connection are reported every periodMs.
	 */
	public void enableStatsEvents(boolean enable, int periodMs) {
		// Any running timer is cancelled first, so repeated calls never leave two timers; passing
		// false just stops it.
		if (statsTimer != null) {
			statsTimer.cancel();
			statsTimer = null;
		}
		if (enable) {
			// A new Timer thread for each enable; each tick only queues getStats, so the
			// connection is read on the executor. Passing true with a period of 0 makes
			// Timer.schedule throw IllegalArgumentException.
			statsTimer = new Timer();
			statsTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					executor.execute(() -> getStats());
				}
			}, 0, periodMs);
		}
	}

	private void getStats() {
		// Ticks queued after close find no connection and stop here.
		if (peerConnection == null) {
			return;
		}
		peerConnection.getStats(new StatsObserver() {
			@Override
			public void onComplete(StatsReport[] reports) {
				// Reports reach events straight from WebRTC's callback, not through the executor.
				events.onPeerConnectionStatsReady(reports);
			}
		}, null);
	}

	/**
	 * Ends the connection; onPeerConnectionClosed comes last.
	 */
	public void close() {
		// Stops new ticks first. Ticks already queued run before the close task, so they still see
		// the open connection.
		enableStatsEvents(false, 0);
		executor.execute(() -> {
			if (peerConnection != null) {
				peerConnection.close();
				peerConnection = null;
			}
			localAudioTrack = null;
			remoteVideoTrack = null;
			factory = null;
			// events is null only if createPeerConnectionFactory never ran, and then close reports
			// nothing.
			if (events != null) {
				events.onPeerConnectionClosed();
			}
		});
	}

	private class PCObserver implements PeerConnection.Observer {
		@Override
		public void onIceCandidate(final IceCandidate candidate) {
			executor.execute(() -> events.onIceCandidate(candidate));
		}

		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
			// Only COMPLETE is forwarded; NEW and GATHERING are ignored.
			if (newState == PeerConnection.IceGatheringState.COMPLETE) {
				executor.execute(() -> events.onIceGatheringStateComplete());
			}
		}

		@Override
		public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
			executor.execute(() -> {
				Log.i(TAG, "IceConnectionState: " + newState);
				// Other states, such as CHECKING, COMPLETED or CLOSED, are only logged.
				if (newState == PeerConnection.IceConnectionState.CONNECTED) {
					events.onIceConnected();
				} else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
					events.onIceDisconnected();
				} else if (newState == PeerConnection.IceConnectionState.FAILED) {
					events.onPeerConnectionError("ICE connection failed.");
				}
			});
		}

		@Override
		public void onAddTrack(MediaStreamTrack track) {
			// Audio tracks, and video tracks when videoCallEnabled is false, are ignored; this
			// runs on WebRTC's thread, not the executor.
			if (!(track instanceof VideoTrack) || !peerConnectionParameters.videoCallEnabled) {
				return;
			}
			remoteVideoTrack = (VideoTrack) track;
			// renderVideo carries over any earlier setVideoEnabled.
			remoteVideoTrack.setEnabled(renderVideo);
			if (remoteRenders != null) {
				for (VideoRenderer.Callbacks remoteRender : remoteRenders) {
					// One new VideoRenderer for each remote render callback.
					remoteVideoTrack.addRenderer(new VideoRenderer(remoteRender));
				}
			}
		}
	}

	private class SDPObserver implements SdpObserver {
		@Override
		public void onCreateSuccess(final SessionDescription sdp) {
			// Kept until the local set succeeds, so onSetSuccess can report it.
			localSdp = sdp;
			// The same observer receives the result of this set, and that is where the description
			// gets reported.
			peerConnection.setLocalDescription(sdpObserver, sdp);
		}

		/**
		 * The local description is reported once it is set, before the candidates it gathers.
		 */
		@Override
		public void onSetSuccess() {
			// Null after a remote description is set, so only local descriptions are reported,
			// each once.
			if (localSdp != null) {
				final SessionDescription sdp = localSdp;
				// Cleared before queuing, so a later remote set does not report it again.
				localSdp = null;
				executor.execute(() -> events.onLocalDescription(sdp));
			}
		}

		@Override
		public void onCreateFailure(String error) {
			// Create and set failures both go to onPeerConnectionError, with the phase named in
			// the text.
			executor.execute(() -> events.onPeerConnectionError("createSDP error: " + error));
		}

		@Override
		public void onSetFailure(String error) {
			executor.execute(() -> events.onPeerConnectionError("setSDP error: " + error));
		}
	}
}
