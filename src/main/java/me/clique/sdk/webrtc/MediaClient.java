package me.clique.sdk.webrtc;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import me.clique.sdk.CallListener;
import me.clique.sdk.CallState;
import me.clique.sdk.Conference;
import me.clique.sdk.PhonecallReceiver;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * Main class for media connection management.
 *
 */
public class MediaClient implements AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents, Verto.VertoEvents
{
	private CallState callState = CallState.Disconnected;

	public CallState getCallState()
	{
		return callState;
	}

	public MediaClient(Context context)
	{
		this.context = context;
		this.networkStateReceiver = new NetworkStateReceiver(context, networkStateReceiverListener);
		this.callReceiver = new CallReceiver();
		final IntentFilter i = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		context.registerReceiver(callReceiver, i);
		handler = new Handler(context.getMainLooper());
	}

	public enum ConnectionType { Conference, Dial }

	private ConnectionType connectionType;

	/**
	 * Returns this client while its call is active, else null
	 */
	public MediaClient getMediaClientInCall()
	{
		return getCallState() == CallState.Active ? this : null;
	}

	public ConnectionType getConnectionType()
	{
		return connectionType;
	}

	public Conference getConference()
	{
		return conference;
	}

	public String getCallNumber()
	{
		return callNumber;
	}

	public String getUuid()
	{
		return login;
	}

	/**
	 * Returns active conference
	 */
	public Conference getActiveConference()
	{
		return conference;
	}

	/**
	 * Returns conference while its call is active
	 */
	public Conference getConferenceInCall()
	{
		if (conference == null) return null;
		if (getCallState() != CallState.Active) return null;
		return conference;
	}

	/**
	 * Signals if microphone and headphones is used of external speaker
	 */
	public boolean isSpeakerOutput()
	{
		return audioManager != null && audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE;
	}

	/**
	 * Sets speaker or headphones as audio output
	 */
	public void setSpeakerOutput(boolean isSpeakerOutput)
	{
		if (audioManager != null) audioManager.setDefaultAudioDevice(isSpeakerOutput ? AppRTCAudioManager.AudioDevice.SPEAKER_PHONE : AppRTCAudioManager.AudioDevice.EARPIECE);
	}

	/**
	 * Initiates conference call. If conference could not be reached by timeout callListener.onTimedOutPerformingConnection method will be called.
	 *
	 * @param conference   conference to join
	 * @param uuid         client uuid
	 * @param pwd          password
	 * @param nodeDomain   node domain
	 * @param callListener listener that will be notified of connection status
	 */
	public void call(final Conference conference, final String uuid, final String pwd, final String nodeDomain, final CallListener callListener)
	{
		login = uuid;
		this.pwd = pwd;
		this.conference = conference;
		this.sipDomain = nodeDomain;
		// Built with an https scheme on port 443 and handed to Verto as its socket URL.
		this.socketUrl = "https://" + nodeDomain + ":443/";
		this.callListener = callListener;
		// Conference calls dial a destination derived from the conference id.
		callNumber = "conference_" + conference.getId();
		connectionType = ConnectionType.Conference;

		internallCall();
	}

	/**
	 * Initiates 1-2-1 call. If call could not be established by timeout callListener.onTimedOutPerformingConnection method will be called.
	 *
	 * @param phoneNumber  callee destination number
	 * @param uuid         client uuid
	 * @param pwd          password
	 * @param nodeDomain   node domain
	 * @param callListener listener that will be notified of connection status
	 */
	public void dial(final String phoneNumber, final String uuid, final String pwd, final String nodeDomain, final CallListener callListener)
	{
		login = uuid;
		this.pwd = pwd;
		this.sipDomain = nodeDomain;
		this.socketUrl = "https://" + sipDomain + ":443/";
		this.callListener = callListener;
		// A 1-2-1 call belongs to no conference, so an earlier call's conference is no longer active.
		this.conference = null;
		callNumber = phoneNumber;
		connectionType = ConnectionType.Dial;

		internallCall();
	}

	/**
	 * The listener must be set before this runs, since it is notified immediately.
	 */
	protected void internallCall()
	{
		// Reset so the offer for this attempt is sent only after gathering completes again.
		isGatheringComplete = false;
		Log.i("webrtcg", "internallCall");

		callState = CallState.Connecting;
		callListener.onCallStarting();

		audioManager = AppRTCAudioManager.create(context);
		audioManager.start(new AppRTCAudioManager.AudioManagerEvents()
		{
			// This method will be called each time the number of available audio
			// devices has changed.
			@Override
			public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices)
			{
			}
		});
		// If ICE has not connected after TIMEOUT_CONNECTION ms, the call is hung up and the
		// listener told it timed out. A timer left from an earlier attempt is cancelled first, so it
		// cannot hang up this one.
		if (timerConnection != null) timerConnection.cancel();
		timerConnection = new Timer();
		timerConnection.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// Posted to the main looper so hangup runs on the same thread as the other
				// callbacks.
				handler.post(() ->
				{
					hangup();
					callListener.onTimedOutPerformingConnection();
				});
			}
		}, TIMEOUT_CONNECTION);
		// Logged in last: the call can be answered before this method returns, and its callbacks
		// use the audio manager and the timer.
		vertoLogin();
	}

	/**
	 * Hangups current call and free resources
	 */
	public void hangup()
	{
		// timerConnection is null before the first call or dial.
		if (timerConnection != null) timerConnection.cancel();
		// Cleared so a later network change does not restart a call the user ended.
		needRecall = false;
		if (verto != null) {
			verto.sendBye();
		}
		freeResources();
	}

	/**
	 * Shared by hangup, remote bye and network handling, so it sends nothing itself.
	 */
	private void freeResources()
	{
		callState = CallState.Disconnecting;
		if (peerConnectionClient != null) {
			peerConnectionClient.close();
			peerConnectionClient = null;
		}
		if (verto != null) {
			verto.close();
		}
		if (audioManager != null) {
			audioManager.stop();
			audioManager = null;
		}
		try {
			// Blocks the calling thread, often the main thread, for half a second after teardown.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mutes local microphone
	 */
	public void mute()
	{
		if (peerConnectionClient != null) {
			peerConnectionClient.setAudioEnabled(false);
		}
	}

	/**
	 * Unmutes local microphone
	 */
	public void unmute()
	{
		if (peerConnectionClient != null) {
			peerConnectionClient.setAudioEnabled(true);
		}
	}

	/**
	 * Connection timeout in milliseconds, 20 seconds.
	 */
	private final static int TIMEOUT_CONNECTION = 20000;

	Context context;
	String sipDomain;
	AppRTCAudioManager audioManager;

	private void vertoLogin()
	{
		Verto.Options o = new Verto.Options();
		o.setLogin(login);
		o.setPasswd(pwd);
		o.setSocketUrl(socketUrl);
		verto = new Verto(o, this);

		peerConnectionClient = new PeerConnectionClient(context);

		PeerConnectionClient.PeerConnectionParameters peerConnectionParameters =
			new PeerConnectionClient.PeerConnectionParameters(false, false /*loopback*/, false /*tracing*/, 0 /*videoWidth*/,
				0 /*videoHeight*/, 0 /*videoFps*/, 0 /*videoMaxBitrate*/, "" /*videoCodec*/, true /*videoCodecHwAcceleration*/,
				false, 0, "OPUS", false, false, false, false, false, false, false, false, false, false,
				null);
		peerConnectionClient.createPeerConnectionFactory(peerConnectionParameters, this);
		peerConnectionClient.createPeerConnection(null, null, null, WebrtcUtils.getSignalingParameters());
	}

	private PeerConnectionClient peerConnectionClient;
	private Verto verto;
	String socketUrl;
	CallListener callListener;
	String callNumber;
	String login;
	String pwd;
	Timer timerConnection;
	/**
	 * How long after login ICE gathering may take, in milliseconds, before the offer is sent
	 * anyway.
	 */
	private static final int GATHERING_WAITING_CANDIDATES_TIME = 2000;
	Conference conference;

	@Override
	public void onConnectedToRoom(AppRTCClient.SignalingParameters params)
	{

	}

	@Override
	public void onRemoteDescription(SessionDescription sdp)
	{

	}

	@Override
	public void onRemoteIceCandidate(IceCandidate candidate)
	{

	}

	@Override
	public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates)
	{

	}

	@Override
	public void onChannelClose()
	{

	}

	@Override
	public void onChannelError(String description)
	{

	}

	//peer connection events
	@Override
	public void onLocalDescription(SessionDescription sdp)
	{
		// Descriptions made before gathering completes are dropped; only the one from the second
		// createOffer is sent.
		if (isGatheringComplete) {
			verto.sendOfferSdp(sdp, callNumber);
		}
	}

	@Override
	public void onIceCandidate(IceCandidate candidate)
	{

	}

	@Override
	public void onIceCandidatesRemoved(IceCandidate[] candidates)
	{

	}

	@Override
	public void onIceConnected()
	{
		callState = CallState.Active;
		callListener.onCallEstablished();
		startPeerConnectionStatsAnalyze();
		// Stops the connection timeout so an established call is not hung up.
		timerConnection.cancel();
	}

	@Override
	public void onIceDisconnected()
	{

	}

	@Override
	public void onPeerConnectionClosed()
	{
		callState = CallState.Disconnected;
		callListener.onCallEnd();
		if (peerConnectionClient != null) peerConnectionClient.enableStatsEvents(false, 0);
		timerConnection.cancel();
	}

	@Override
	public void onPeerConnectionStatsReady(StatsReport[] reports)
	{
		networkQualityTracker.addPeerConnectionStat(reports);
	}

	/**
	 * A new tracker per connection, so loss counters from an earlier call do not carry over.
	 */
	private void startPeerConnectionStatsAnalyze()
	{
		networkQualityTracker = new NetworkQualityTracker(callListener);
		if (conference != null) conference.setBadNetworkQuality(false);
		// Stats every 3 seconds; with the tracker's 5-sample window, quality is judged about every
		// 15 seconds.
		final int pCStatsPeriodMs = 3000;
		peerConnectionClient.enableStatsEvents(true, pCStatsPeriodMs);
	}

	NetworkQualityTracker networkQualityTracker;

	@Override
	public void onPeerConnectionError(String description)
	{

	}

	private boolean isGatheringComplete = false;
	Timer timerGathering;

	/**
	 * Called by WebRTC or by the gathering timer, on their own threads; the flag, checked under the
	 * lock, keeps createOffer to a single run.
	 */
	@Override
	public synchronized void onIceGatheringStateComplete()
	{
		Log.i("Webrtcg", "onIceGatheringStateComplete");
		if (!isGatheringComplete) {
			if (timerGathering != null) timerGathering.cancel();
			if (peerConnectionClient != null) peerConnectionClient.createOffer();
		}
		isGatheringComplete = true;
	}

	@Override
	public void onLoggedIn()
	{
		Log.i("Webrtcg", "mediaClient onLoggedIn");
		// Cancels a timer left from an earlier login so two timers cannot race.
		if (timerGathering != null) timerGathering.cancel();
		timerGathering = new Timer();
		timerGathering.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Log.i("Webrtcg", "onIceGatheringStateComplete by Timer");
				onIceGatheringStateComplete();
			}
		}, GATHERING_WAITING_CANDIDATES_TIME);
		Log.i("Webrtcg", "Timer started");
		// The first offer starts candidate gathering; onLocalDescription discards its description.
		peerConnectionClient.createOffer();
	}

	@Override
	public void onError(Exception e)
	{
		callListener.onError(e);
	}

	@Override
	public void onGetMedia(String sdp)
	{
		// The remote SDP is always treated as an answer to the local offer.
		SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
		peerConnectionClient.setRemoteDescription(sessionDescription);
	}

	@Override
	public void onByeEvent()
	{
		// Cleared as in hangup, so a later network change does not restart the ended call.
		needRecall = false;
		freeResources();
	}

	NetworkStateReceiver.NetworkStateReceiverListener networkStateReceiverListener = new NetworkStateReceiver.NetworkStateReceiverListener()
	{
		@Override
		public void networkChanged()
		{
			// A network change while active, or after loss flagged a recall, rebuilds the whole
			// call.
			if (callState == CallState.Active || needRecall) {
				freeResources();
				internallCall();
			}
		}

		@Override
		public void networkUnavailable()
		{
			if (getCallState() == CallState.Active) {
				freeResources();
				// Marks the call for restart when networkChanged reports connectivity again.
				needRecall = true;
				Log.d("NetworkStateReciver", "networkUnavailable");
			}
		}
	};

	boolean needRecall = false;
	private NetworkStateReceiver networkStateReceiver;
	private Handler handler;

	class CallReceiver extends PhonecallReceiver
	{
		@Override
		protected void onTalking()
		{
			// Only an active call is ended when the phone goes off-hook; calls still connecting
			// continue.
			if (getCallState() == CallState.Active) {
				MediaClient.this.hangup();
			}
		}
	}

	private CallReceiver callReceiver;
}
