/*
 * Checks invites, recording and live room events over the SDK's socket alone, with no media call.
 * Setup seeds the moderator into the room, connects the socket and waits for the moderator's own
 * add-member. Tests then either post room events with StandIn.event or call Conference methods,
 * and they wait on the shared recorder. The last test reads the log batches collected by the
 * server's stub/logs route to see what LogSdk sends after a second Clique.init.
 */
package me.clique.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.clique.sdk.Log.LogSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Invites, recording and the live conference events, through the SDK's socket and the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    ConferenceMember moderator;
    Conference conference;
    StandIn.Recorder recorder = new StandIn.Recorder();

    @Before
    public void watchConference() throws Exception {
        StandIn.init();
        moderator = StandIn.user();
        conference = StandIn.result(l -> Clique.apiClient().createConferenceWithModerator(moderator.getUuid(), l));
        // A member in the room from the start comes with the member list when the socket connects.
        StandIn.event(conference, "add-member", moderator.getUuid());
        conference.connectToSocket(moderator, recorder);
        // Waiting here means each test starts with the moderator already in getMembersOnline.
        recorder.awaitEvent("add:" + moderator.getUuid());
    }

    @Test
    public void invitesRingTheirNumbersAndReportTheirStatus() throws Exception {
        Map<String, String> statuses = new HashMap<>();
        // The invite listener gets the raw server status per number, such as "answered", while the
        // recorder sees the Dialing and Connected names from getStatusString.
        conference.setConferenceInviteEventsListener((number, status) -> statuses.put(number, status));
        ConferenceMember contact = StandIn.user();
        contact.getMeta().setNumber("+442071838750");
        contact.getMeta().setName("Bob");
        assertTrue(StandIn.<Boolean>result(l -> conference.sendCallInvite(moderator, contact, l)));
        StandIn.await("the answer", () -> "answered".equals(statuses.get("+442071838750")));
        assertTrue(recorder.events.stream().anyMatch(e -> e.startsWith("status:Dialing:")));
        assertTrue(recorder.events.stream().anyMatch(e -> e.startsWith("status:Connected:")));

        // The initial invites list holds the one contact with its name and Connected status. The
        // room now counts two online members: the moderator and the answered contact.
        List<InviteCallContact> invites = StandIn.result(l -> Clique.apiClient().getInitialCallInvites(conference.getId(), moderator.getUuid(), l));
        assertEquals(1, invites.size());
        assertEquals("Bob", invites.get(0).getName());
        assertEquals(InviteCallContact.Status.Connected, invites.get(0).getCallStatus());
        assertEquals(2, conference.getMembersOnline().size());
    }

    @Test
    public void recordingStartsAndStopsOverTheSocket() throws Exception {
        // Both recording calls answer through the API, but isRecorded only follows the socket's
        // recording events, so each check waits for its event first.
        StandIn.<Record>result(l -> conference.startRecording(l));
        recorder.awaitEvent("recording");
        assertTrue(conference.isRecorded());
        StandIn.<Record>result(l -> conference.stopRecording(l));
        recorder.awaitEvent("recordingStopped");
        assertFalse(conference.isRecorded());
    }

    @Test
    public void liveEventsReachTheListener() throws Exception {
        String web = "web-member";
        StandIn.event(conference, "add-member", web);
        recorder.awaitEvent("add:" + web);
        StandIn.event(conference, "start-talking", web);
        recorder.awaitEvent("talk:" + web);
        StandIn.event(conference, "stop-talking", web);
        recorder.awaitEvent("stopTalk:" + web);
        // a del-member that names nobody removes nobody
        StandIn.event(conference, "del-member", null);

        // The member object from the SDK's own list is used, so the mute, unmute and kick below
        // target the member as the conference tracks it.
        ConferenceMember member = conference.getMembersOnline().stream().filter(m -> web.equals(m.getUuid())).findFirst().get();
        conference.muteMember(member);
        recorder.awaitEvent("mute:" + web);
        conference.unmuteMember(member);
        recorder.awaitEvent("unmute:" + web);
        // the socket alone knows its user, so a mute aimed at them mutes this conference
        conference.muteMember(moderator);
        recorder.awaitEvent("mute:" + moderator.getUuid());
        assertTrue(conference.isMuted());

        // Lock state also changes only when the socket's lock or unlock event arrives.
        conference.lock(true);
        recorder.awaitEvent("lock");
        assertTrue(conference.isLocked());
        conference.lock(false);
        recorder.awaitEvent("unlock");
        assertFalse(conference.isLocked());

        conference.disconnectOnlyModerator();
        // No event is awaited for this flag, so it is polled until the grace setting shows up.
        StandIn.await("grace", () -> conference.isContinueWhenModeratorDisconnected());

        conference.kickMember(member);
        recorder.awaitEvent("kick:" + web);
        recorder.awaitEvent("del:" + web);
        // After the kick only the moderator is left online.
        assertEquals(1, conference.getMembersOnline().size());

        // disconnectAll ends the room for everyone: a destroy event, then an empty member list.
        conference.disconnectAll();
        recorder.awaitEvent("destroy");
        assertTrue(conference.getMembersOnline().isEmpty());
    }

    @Test
    public void theSdksLogEventsGoOutWithTheLatestInit() throws Exception {
        // Counts earlier batches so that the scan below reads only batches sent during this test.
        int before = StandIn.control("GET", "stub/logs", null).getJSONArray("batches").length();
        // A second init with a backend token and the moderator's uuid; the batch holding the raw
        // log must carry these, not the earlier api-key init.
        Clique.init(RuntimeEnvironment.getApplication(), "backend-token", moderator.getUuid());
        ConferenceMember contact = StandIn.user();
        contact.getMeta().setNumber("+442071838750");
        StandIn.<Boolean>result(l -> conference.sendCallInvite(moderator, contact, l));
        StandIn.await("the connected invite", () -> recorder.events.stream().anyMatch(e -> e.startsWith("status:Connected:")));
        StandIn.<Record>result(l -> conference.startRecording(l));
        recorder.awaitEvent("recording");
        LogSdk.i("Clique.SDK", "a line for " + conference.getId());
        LogSdk.sendLogs();

        // Entries are keyed by the header's event name, and a later batch overwrites an earlier
        // one with the same name.
        Map<String, JSONObject> entries = new HashMap<>(), batchOf = new HashMap<>();
        StandIn.await("the raw log", () -> {
            JSONArray batches = StandIn.control("GET", "stub/logs", null).getJSONArray("batches");
            for (int i = before; i < batches.length(); i++) {
                JSONArray logs = batches.getJSONObject(i).getJSONArray("logs");
                for (int j = 0; j < logs.length(); j++) {
                    String event = logs.getJSONObject(j).getJSONObject("header").getString("event");
                    entries.put(event, logs.getJSONObject(j));
                    batchOf.put(event, batches.getJSONObject(i));
                }
            }
            // Keeps polling until the batch with the raw log line that names this conference has
            // arrived.
            return entries.containsKey("raw log") && entries.get("raw log").toString().contains("a line for " + conference.getId());
        });
        JSONObject batch = batchOf.get("raw log");
        assertEquals("backend-token " + moderator.getUuid(), batch.getString("token") + " " + batch.getString("uuid"));
        JSONObject connected = entries.get("outbound call connected").getJSONObject("payload");
        // The outbound-call entry carries the call's cid and did, and the did is the contact's
        // number.
        assertEquals("+12025550100 +442071838750", connected.getString("cid") + " " + connected.getString("did"));
        assertTrue(entries.containsKey("start recording"));
    }
}
