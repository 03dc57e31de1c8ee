/*
 * Covers receive-only screen sharing with SHARER as the web participant who shares. Setup places a
 * call and adds SHARER to the room. Tests raise screen-share events through StandIn.event, join
 * with joinScreensharingVideo, and watch both the EventBus events this class subscribes to and the
 * frames the ProxyRenderer passes on. The PeerJS messages the sharer received are read back from
 * the server's stub/peers route. Registration on the default EventBus in setup is undone in
 * teardown, together with closing the conference.
 */
package me.clique.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.clique.sdk.webrtc.Screensharing.ScreensharingClient;
import me.clique.sdk.webrtc.Screensharing.ScreensharingConfiguration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.VideoRenderer;

/**
 * Receive-only screen sharing over PeerJS, with the stand-in's web participant as the sharer.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshareTest {
    static final String SHARER = "web-sharer";
    /**
     * Copy-on-write lists let the test thread scan these while subscriber and renderer callbacks
     * append to them.
     */
    final List<Object> busEvents = new CopyOnWriteArrayList<>();
    final List<VideoRenderer.I420Frame> frames = new CopyOnWriteArrayList<>();
    final ScreensharingConfiguration.ProxyRenderer renderer = new ScreensharingConfiguration.ProxyRenderer();
    StandIn.Recorder recorder = new StandIn.Recorder();
    Conference conference;

    @Before
    public void callWithAWebMember() throws Exception {
        StandIn.init();
        EventBus.getDefault().register(this);
        // The proxy forwards each decoded frame to this list, which is how tests see video
        // arriving.
        renderer.setTarget(frames::add);
        ConferenceMember user = StandIn.user();
        conference = StandIn.result(l -> Clique.apiClient().createConferenceWithModerator(user.getUuid(), l));
        conference.call(user, recorder, recorder);
        recorder.awaitEvent("established");
        StandIn.event(conference, "add-member", SHARER);
        recorder.awaitEvent("add:" + SHARER);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
        conference.close();
    }

    @Subscribe
    public void onStart(ScreensharingClient.StartEvent event) {
        busEvents.add(event);
    }

    @Subscribe
    public void onConnected(ScreensharingClient.ConnectedEvent event) {
        busEvents.add(event);
    }

    /**
     * Waits for the share event before clearing, so only this join's bus events and frames count.
     * The recorder is cleared after connecting, so later shareStop waits see only new stops.
     */
    private void share() throws Exception {
        StandIn.event(conference, "screen-share-start", SHARER);
        recorder.awaitEvent("share:" + SHARER);
        busEvents.clear();
        frames.clear();
        conference.joinScreensharingVideo(renderer);
        StandIn.await("connected", () -> busEvents.stream().anyMatch(e -> e instanceof ScreensharingClient.ConnectedEvent));
        recorder.events.clear();
    }

    @Test
    public void joinsTheSharersScreen() throws Exception {
        // With nobody sharing, joining posts nothing on the bus.
        conference.joinScreensharingVideo(renderer);
        assertTrue("no sharer, no join", busEvents.isEmpty());

        share();
        assertTrue(busEvents.get(0) instanceof ScreensharingClient.StartEvent);
        // The first bus event is the client's start, and the first frame arrives at the sharer's
        // 1280-pixel width.
        assertEquals(1280, frames.get(0).width);
        // The sharer's peer id is the conference id and the member uuid joined by an underscore.
        String received = "stub/peers/" + conference.getId() + "_" + SHARER + "/received";
        // the local candidate may reach the sharer after ICE has connected
        StandIn.await("answer and candidate", () -> StandIn.control("GET", received, null).getJSONArray("messages").length() >= 2);
        JSONObject atSharer = StandIn.control("GET", received, null);
        JSONArray messages = atSharer.getJSONArray("messages");
        // The sharer gets the answer first and then a candidate, and both carry the connection id
        // it opened.
        assertEquals("ANSWER", messages.getJSONObject(0).getString("type"));
        assertEquals("CANDIDATE", messages.getJSONObject(1).getString("type"));
        for (int i = 0; i < 2; i++) {
            assertEquals(atSharer.getString("connectionId"), messages.getJSONObject(i).getJSONObject("payload").getString("connectionId"));
        }
    }

    @Test
    public void leavesOnRequestOnTheSharersStopAndAtTheCallsEnd() throws Exception {
        share();
        // Leaving on request reports shareStop through the conference listener.
        conference.leaveScreenSharingVideo();
        recorder.awaitEvent("shareStop");

        share();
        StandIn.event(conference, "screen-share-stop", SHARER);
        // once for the room's event, once more when the stopped client's PeerJS socket closes
        StandIn.await("stop and close", () -> recorder.events.stream().filter("shareStop"::equals).count() == 2);

        share();
        // Hanging up also ends an active share, so both "end" and "shareStop" arrive.
        conference.hangup();
        recorder.awaitEvent("end");
        recorder.awaitEvent("shareStop");
    }
}
