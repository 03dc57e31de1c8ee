/*
 * Tests the SDK's REST jobs against StandIn, which each test starts with StandIn.init. The tests
 * cover user creation, reading and number validation, conference creation and lookup with
 * settings, the node name and paged call history, and token handling in init. Each test turns a
 * listener-based call into a plain value with StandIn.result, which returns the response or throws
 * the reported error. Refusals are therefore checked with try, catch and fail.
 */
package me.clique.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import com.android.volley.VolleyError;

import me.clique.sdk.Exception.UserException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The REST jobs, through the SDK and the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    @Before
    public void init() throws Exception {
        StandIn.init();
    }

    @Test
    public void initSendsTheTokenAndAnAuthTokenOpensTheSocketForItsUser() throws Exception {
        ConferenceMember user = StandIn.user();
        Conference conference = StandIn.result(l -> Clique.apiClient().createConferenceWithModerator(user.getUuid(), l));

        // With a null token the next request must be refused with a VolleyError whose message, the
        // server's body passed through by WebappJsonRequest, contains "unauthorized".
        Clique.init(RuntimeEnvironment.getApplication(), null);
        try {
            StandIn.user();
            fail("a request without a token is refused");
        } catch (VolleyError e) {
            assertTrue(e.getMessage().contains("unauthorized"));
        }

        // Sets up an add-member event for web-member, which the socket opened below must deliver
        // as add:web-member.
        StandIn.event(conference, "add-member", "web-member");
        // The three-argument init, given a token and this user's uuid, must let REST calls through
        // and open the socket for that user.
        Clique.init(RuntimeEnvironment.getApplication(), "backend-token", user.getUuid());
        assertEquals(user.getUuid(), StandIn.<ConferenceMember>result(l -> Clique.apiClient().getConferenceMemberWithUuid(user.getUuid(), l)).getUuid());
        StandIn.Recorder recorder = new StandIn.Recorder();
        conference.connectToSocket(user, recorder);
        // Recorder events are strings such as add:<uuid> and end, as also used in
        // nodeAndCallHistoryPages.
        recorder.awaitEvent("add:web-member");
    }

    @Test
    public void usersAreCreatedReadAndValidated() throws Exception {
        ConferenceMember anonymous = StandIn.user();
        ConferenceMember named = StandIn.result(l -> Clique.apiClient().createNewUser("Ann", l));
        // A user created without a name still gets a SIP password.
        assertNotNull(anonymous.getSipPwd());
        // For users created this way, uuid and id are equal.
        assertEquals(named.getUuid(), named.getId());

        ConferenceMember read = StandIn.result(l -> Clique.apiClient().getConferenceMemberWithUuid(named.getUuid(), l));
        assertEquals(named.getToken(), read.getToken());

        // Changing meta locally saves nothing; the save below sends it, and the number is
        // validated there.
        read.getMeta().setNumber("not a number");
        try {
            StandIn.<ConferenceMember>result(l -> Clique.apiClient().saveConferenceMember(read, l));
            fail("an invalid number is refused");
        } catch (UserException e) {
            // The refusal reaches the caller as a UserException with this exact message.
            assertEquals("Invalid phone number: not a number", e.getMessage());
        }
        read.getMeta().setNumber("+12025550100");
        // An E.164 number is accepted and comes back as stored.
        assertEquals("+12025550100", StandIn.<ConferenceMember>result(l -> Clique.apiClient().saveConferenceMember(read, l)).getMeta().getNumber());
    }

    @Test
    public void conferencesAreCreatedFoundAndNotFound() throws Exception {
        ConferenceMember moderator = StandIn.user();
        Conference created = StandIn.result(l -> Clique.apiClient().createConferenceWithModerator(moderator.getUuid(), l));
        // The creating user is the moderator of the new conference.
        assertTrue(created.isModerator(moderator));

        Conference found = StandIn.result(l -> Conference.find(created.getId(), l));
        // A conference found by id carries the node domain, the same name getNode returns in
        // nodeAndCallHistoryPages.
        assertEquals("node.service.example", found.getNodeDomain());
        // wait_for_moderator is false when no settings are given at creation.
        assertFalse(found.getSettings().isWaitForModerator());

        // Settings JSON given at creation, which getConferenceSettings must read back.
        Conference waiting = StandIn.conference(moderator, "{\"wait_for_moderator\": true}");
        ConferenceMemberSettings settings = StandIn.result(l -> Clique.apiClient().getConferenceSettings(waiting.getId(), l));
        assertTrue(settings.isWaitForModerator());

        try {
            StandIn.<Conference>result(l -> Conference.find("unknown", l));
            fail("an unknown conference is not found");
        } catch (UserException e) {
            // The not-found message is the app's string resource, not text from the server.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_conference_not_found), e.getMessage());
        }
    }

    @Test
    public void nodeAndCallHistoryPages() throws Exception {
        assertEquals("node.service.example", StandIn.<String>result(l -> Clique.apiClient().getNode(l)));

        ConferenceMember user = StandIn.user();
        // Three short calls, each joined and then closed, make three history entries.
        for (int i = 0; i < 3; i++) {
            Conference conference = StandIn.result(l -> Clique.apiClient().createConferenceWithModerator(user.getUuid(), l));
            StandIn.Recorder recorder = new StandIn.Recorder();
            conference.call(user, recorder, recorder);
            // The user's own add event shows the call started; waiting for end below makes sure it
            // finished before the next one.
            recorder.awaitEvent("add:" + user.getUuid());
            conference.close();
            recorder.awaitEvent("end");
        }
        List<CallSummary> history = new ArrayList<>();
        // The calls with (2, 0) and then (2, 2) fill the same history list, two entries and then
        // one, three in all.
        StandIn.<List<CallSummary>>result(l -> Clique.apiClient().getUserCallHistory(user.getUuid(), 2, 0, history, l));
        StandIn.<List<CallSummary>>result(l -> Clique.apiClient().getUserCallHistory(user.getUuid(), 2, 2, history, l));
        assertEquals(3, history.size());
        // Only the first entry's fields are checked.
        CallSummary last = history.get(0);
        assertFalse(last.isOngoing());
        assertEquals(ConverterUtils.toFullDate(last.getStartDate()), last.getStartTimeString());
        // Zero minutes and a single-digit seconds count, as in "0m 3s"; a call of ten seconds or
        // more would not match.
        assertTrue(last.getDurationString().matches("0m 0\\ds"));
        // Participants is a string; only the one user joined.
        assertEquals("1", last.getParticipants());
    }
}
