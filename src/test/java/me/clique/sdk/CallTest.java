/*
 * Exercises conference calls and phone dial-outs from end to end. Each test starts from a fresh
 * SDK, a new user and a moderated conference made in conference(), then drives calls through
 * Conference or DialPhoneProvider. It checks what the shared StandIn.Recorder hears, the state of
 * the static MediaClient and the CallSuccess log entry. Because one recorder collects call and
 * room events together, tests wait for names such as "established" or "add:<uuid>" instead of
 * relying on callback order. Network and phone-state changes are simulated with Android
 * broadcasts, and then the main looper is idled so the SDK's receivers run.
 */
package me.clique.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import me.clique.sdk.Log.LogSdkEvent;
import me.clique.sdk.webrtc.MediaClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.webrtc.StatsReport;

/**
 * Conference calls and phone dial-out through MediaClient, the org.webrtc stand-in and the
 * stand-in media node.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    ConferenceMember user;
    Conference conference;
    /**
     * Passed to conference.call as both the call listener and the events listener, so its list
     * interleaves both kinds of event in arrival order.
     */
    StandIn.Recorder recorder = new StandIn.Recorder();

    @Before
    public void conference() throws Exception {
        // Must run before any SDK call, so the media client that an earlier test left in
        // Conference's static field is dropped.
        StandIn.init();
        user = StandIn.user();
        // StandIn.result blocks until the API callback answers, and an onError fails the test with
        // that exception.
        conference = StandIn.result(l -> Clique.apiClient().createConferenceWithModerator(user.getUuid(), l));
    }

    /**
     * Waits for both the established call and the user's own add-member event, so later steps can
     * rely on the user being in the room as well as on the media path.
     */
    private void callAndJoin(Conference conference) throws Exception {
        conference.call(user, recorder, recorder);
        recorder.awaitEvent("established");
        recorder.awaitEvent("add:" + user.getUuid());
    }

    @Test
    public void conferenceCallIsEstablishedAndHungUp() throws Exception {
        conference.call(user, recorder, recorder);
        // Read with no wait right after call(), so this passes only if "starting" is reported
        // before call() returns.
        assertEquals("starting", recorder.events.get(0));
        callAndJoin(conference);
        assertEquals(CallState.Active, conference.getCallState());
        // Duration is sampled before and after a 5 ms sleep, which shows it keeps counting while
        // the call is Active rather than being fixed at connect time.
        long duration = conference.getDurationMillis();
        Thread.sleep(5);
        assertTrue(conference.getDurationMillis() > duration);

        // A CallSuccess entry built now describes the current conference call: its type, the
        // conference id and the caller's uuid.
        JSONObject entry = new LogSdkEvent.CallSuccess().generateLogEntry();
        assertEquals("conference", entry.getJSONObject("payload").getString("connectionType"));
        assertEquals(conference.getId(), entry.getJSONObject("payload").getString("conference"));
        assertEquals(user.getUuid(), entry.getJSONObject("header").getString("userUuid"));

        // The number is given formatted; the await below expects it cleaned to digits with the US
        // code added, so "(202) 555-0147" becomes "+12025550147", as RulesTest pins for addUSCode.
        StandIn.<Boolean>result(l -> conference.invite("(202) 555-0147", "Bob", l));
        StandIn.await("the invited number", () -> conference.getMembersOnline().stream()
                .anyMatch(m -> "+12025550147".equals(m.getMeta().getNumber())));

        // Hanging up reports the call's end and then this user's removal from the room, and it
        // leaves the shared media client Disconnected.
        conference.hangup();
        recorder.awaitEvent("end");
        recorder.awaitEvent("del:" + user.getUuid());
        assertEquals(CallState.Disconnected, Conference.getMediaClient().getCallState());

        // close() drops the socket, so connecting again makes a new one that lists the room.
        StandIn.event(conference, "add-member", "web-member");
        conference.close();
        // A fresh recorder makes sure the web-member seen next comes from the new socket's member
        // list and not from events recorded before close().
        StandIn.Recorder again = new StandIn.Recorder();
        conference.connectToSocket(user, again);
        again.awaitEvent("add:web-member");
    }

    @Test
    public void aConferenceWhoseNodeCannotBeFetchedReportsAnError() throws Exception {
        // A Conference that carries only an id the API does not know; the failure reaches the
        // listener as onError rather than being thrown from call().
        Conference unknown = new Conference();
        unknown.setId("no-such-conference");
        unknown.call(user, recorder, recorder);
        recorder.awaitEvent("error");
        unknown.close();
    }

    @Test
    public void lockedAndWaitingConferences() throws Exception {
        ConferenceMember guest = StandIn.user();
        // has() is checked with no wait, so for a locked conference the guest's call must end
        // inside call() without ever reporting "starting".
        conference.lock(true);
        conference.call(guest, recorder, recorder);
        assertTrue(recorder.has("end"));
        assertFalse(recorder.has("starting"));

        // With wait_for_moderator set, the guest hears waitBegin at once, still gets an
        // established call, and hears waitEnd only after the moderator's add-member reaches the
        // room.
        Conference waiting = StandIn.conference(user, "{\"wait_for_moderator\": true}");
        StandIn.Recorder guestRecorder = new StandIn.Recorder();
        waiting.call(guest, guestRecorder, guestRecorder);
        assertTrue(guestRecorder.has("waitBegin"));
        guestRecorder.awaitEvent("established");
        StandIn.event(waiting, "add-member", user.getUuid());
        guestRecorder.awaitEvent("waitEnd");
        waiting.close();
    }

    @Test
    public void joinsMutedAndMutesThroughTheSocket() throws Exception {
        // With e1_joins_muted set, the caller is muted as soon as they join. unmute() goes over
        // the socket and is confirmed by the unmute event; mute() has no awaited event, so its
        // flag is polled.
        Conference muted = StandIn.conference(user, "{\"e1_joins_muted\": true}");
        callAndJoin(muted);
        assertTrue(muted.isMuted());
        muted.unmute();
        recorder.awaitEvent("unmute:" + user.getUuid());
        assertFalse(muted.isMuted());
        muted.mute();
        StandIn.await("mute", muted::isMuted);
        muted.close();
    }

    @Test
    public void dialsPhoneNumbersInEachForm() throws Exception {
        DialPhoneProvider provider = new DialPhoneProvider();
        // hanging up before any call ends nothing
        provider.hangup();
        // a dial after a conference call leaves no conference active
        callAndJoin(conference);
        // The conference is closed and its "end" awaited before clearing, so the "established" and
        // "end" waits below can refer only to the dial.
        conference.close();
        recorder.awaitEvent("end");
        recorder.events.clear();
        provider.call("+12025550123", recorder);
        recorder.awaitEvent("established");
        // A dial-out is not a conference, so no active conference remains, and the log entry
        // switches to connectionType "dial" with the dialled number.
        assertNull(Conference.getActiveConference());
        JSONObject payload = new LogSdkEvent.CallSuccess().generateLogEntry().getJSONObject("payload");
        assertEquals("dial", payload.getString("connectionType"));
        assertEquals("+12025550123", payload.getString("callNumber"));
        provider.mute();
        provider.unmute();
        provider.hangup();
        recorder.awaitEvent("end");

        StandIn.Recorder second = new StandIn.Recorder();
        // The overload that takes a member uses that member's credentials; a new recorder keeps
        // its events apart from the first dial.
        provider.call("+12025550124", user, second);
        second.awaitEvent("established");
        provider.hangup();
        second.awaitEvent("end");

        StandIn.Recorder third = new StandIn.Recorder();
        // The overload that takes a uuid, a SIP password and a host; the media client then reports
        // the dialled number as its call number.
        provider.call("+12025550125", user.getUuid(), user.getSipPwd(), "node.service.example", third);
        third.awaitEvent("established");
        assertEquals("+12025550125", Conference.getMediaClient().getCallNumber());
        provider.hangup();
        third.awaitEvent("end");
    }

    @Test
    public void speakerOutputIsSwitchedDuringACall() throws Exception {
        // before a call there is no audio to route
        conference.setSpeakerOutput(true);
        assertFalse(conference.isSpeakerOutput());
        callAndJoin(conference);
        // Robolectric's AudioManager shows whether setSpeakerOutput reaches the platform
        // speakerphone flag in both directions.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        conference.setSpeakerOutput(true);
        assertTrue(conference.isSpeakerOutput());
        assertTrue(audio.isSpeakerphoneOn());
        conference.setSpeakerOutput(false);
        assertFalse(conference.isSpeakerOutput());
        assertFalse(audio.isSpeakerphoneOn());
        conference.close();
    }

    @Test
    public void theNodesByeEndsTheCall() throws Exception {
        callAndJoin(conference);
        // Kicking the caller's own member ends the call from the far side, so the kick event comes
        // before "end" and the media client is left Disconnected.
        conference.kickMember(user);
        recorder.awaitEvent("kick:" + user.getUuid());
        recorder.awaitEvent("end");
        assertEquals(CallState.Disconnected, Conference.getMediaClient().getCallState());
    }

    @Test
    public void lossyStatsMakeTheNetworkBad() throws Exception {
        callAndJoin(conference);
        MediaClient mediaClient = Conference.getMediaClient();
        // Each of the five cumulative samples adds 100 sent and 60 lost, for example 200 and 120
        // at i = 2. This is the lossy step used in MediaRulesTest, so the whole five-sample window
        // is lossy and quality:true is reported.
        for (int i = 1; i <= 5; i++) {
            mediaClient.onPeerConnectionStatsReady(new StatsReport[]{new StatsReport("ssrc_9_send", "ssrc", 0, new StatsReport.Value[]{
                    new StatsReport.Value("packetsSent", String.valueOf(100 * i)), new StatsReport.Value("packetsLost", String.valueOf(60 * i))})});
        }
        recorder.awaitEvent("quality:true");
        assertTrue(conference.isBadNetworkQuality());
        conference.close();
    }

    @Test
    public void aNetworkChangeReplacesTheCallAndGoingOffHookEndsIt() throws Exception {
        callAndJoin(conference);
        // Moving from Wi-Fi to mobile replaces the call, which shows up as a second "established"
        // in the same recorder.
        network(ConnectivityManager.TYPE_WIFI);
        network(ConnectivityManager.TYPE_MOBILE);
        StandIn.await("the call again", () -> recorder.events.stream().filter("established"::equals).count() == 2);

        // An OFFHOOK phone-state broadcast, as when the device takes a phone call, hangs up the
        // SDK's call.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        StandIn.await("hang-up", () -> Conference.getMediaClient().getCallState() == CallState.Disconnected);
    }

    @Test
    public void aCallRecalledWhenTheNetworkReturnsIsNotRecalledOnceItEnds() throws Exception {
        callAndJoin(conference);
        network(ConnectivityManager.TYPE_WIFI);
        // Losing the network and regaining Wi-Fi recalls the call, again counted as a second
        // "established".
        network(null);
        network(ConnectivityManager.TYPE_WIFI);
        StandIn.await("the call again", () -> recorder.events.stream().filter("established"::equals).count() == 2);
        conference.kickMember(user);
        StandIn.await("the node's bye", () -> Conference.getMediaClient().getCallState() == CallState.Disconnected);
        network(ConnectivityManager.TYPE_MOBILE);
        // Checked without a wait because network() already idled the main looper: a call that
        // ended through the node's bye is not recalled when the network changes again.
        assertEquals(CallState.Disconnected, Conference.getMediaClient().getCallState());
    }

    /**
     * Makes a network of the given type active, or none for null, and broadcasts the change.
     */
    private void network(Integer type) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A CONNECTED network of the given type becomes active, and null leaves no active network
        // at all.
        shadowOf(connectivity).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // EXTRA_NO_CONNECTIVITY is true only for the null case, matching the active network set
        // just above.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, type == null));
        // Idling the main looper runs the SDK's broadcast receivers before this returns, so
        // callers can assert on their effects directly.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
