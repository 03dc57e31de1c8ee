/*
 * Every asynchronous wait in these tests goes through await, which polls a condition while idling
 * Robolectric's main looper so SDK callbacks posted there run; result, user and
 * Recorder.awaitEvent are built on it. control speaks HTTP to the server at UrlProvider.getUrl().
 * That is how conference() creates configured conferences and how event() injects room events.
 * init must run first in each test because Conference keeps its media client in a static field.
 */
package me.clique.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: a fresh SDK per test, waits on Robolectric's main looper, the stand-in's control
 * routes, and a listener that records what the SDK reports.
 */
class StandIn {
    /**
     * Inits the SDK for this test's application and drops the media client of an earlier test,
     * which is bound to that test's application.
     */
    static void init() throws Exception {
        // Each test re-inits with the plain api-key, which resets any token and uuid an earlier
        // Clique.init set.
        Clique.init(RuntimeEnvironment.getApplication(), "api-key");
        // The reflective lookup depends on Conference declaring a field named exactly mediaClient;
        // otherwise getDeclaredField throws NoSuchFieldException. Setting it to null on a null
        // target works only because the field is static.
        Field mediaClient = Conference.class.getDeclaredField("mediaClient");
        mediaClient.setAccessible(true);
        mediaClient.set(null, null);
    }

    /**
     * Allows 15 s in all. A condition that is already true returns without idling. Each failed
     * check asserts the deadline, runs queued main-looper work and sleeps 20 ms, and an exception
     * from the condition propagates at once.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The value a WebServiceListener call reports; an error fails the test.
     */
    static <T> T result(java.util.function.Consumer<WebServiceListener<T>> call) throws Exception {
        // The pair holds the response or the error, and the AtomicReference publishes it from
        // whichever thread the listener runs on.
        AtomicReference<Object[]> result = new AtomicReference<>();
        call.accept(new WebServiceListener<T>() {
            public void onResponse(T response) { result.set(new Object[]{response, null}); }
            public void onError(Exception e) { result.set(new Object[]{null, e}); }
        });
        await("an answer", () -> result.get() != null);
        // An error reported to the listener is rethrown as is, so the test fails with the SDK's
        // own exception.
        if (result.get()[1] != null) throw (Exception) result.get()[1];
        return (T) result.get()[0];
    }

    static ConferenceMember user() throws Exception {
        return result(l -> Clique.apiClient().createNewUser(l));
    }

    /**
     * A conference made with settings, which only the stand-in's API takes, found through the SDK.
     */
    static Conference conference(ConferenceMember creator, String settings) throws Exception {
        // The settings string must be valid JSON or JSONObject throws. It goes under "Settings"
        // beside the creator's uuid.
        JSONObject body = new JSONObject().put("creator_uuid", creator.getUuid()).put("Settings", new JSONObject(settings));
        String id = control("POST", "api/v2/conferences", body).getJSONObject("conference").getString("id");
        // The id from the server's reply is then loaded through Conference.find, so the test gets
        // the SDK's own view of it.
        return result(l -> Conference.find(id, l));
    }

    static JSONObject control(String method, String path, JSONObject body) throws Exception {
        // Every request carries the token header. A body is written only when given, as UTF-8
        // JSON.
        HttpURLConnection c = (HttpURLConnection) new URL(UrlProvider.getUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("token", "test");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // The "\\A" delimiter reads the whole reply as one token. A non-2xx status makes
        // getInputStream throw, and an empty reply makes next() throw NoSuchElementException.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }

    /**
     * Sends an event to the conference's room as the media server or a web participant would.
     */
    static void event(Conference conference, String action, String member) throws Exception {
        // With a null member, org.json's put leaves the caller-id key out, which is how a
        // del-member that names nobody is sent.
        JSONObject event = new JSONObject().put("Action", action).put("Caller-Caller-ID-Number", member);
        if ("add-member".equals(action)) {
            // Only add-member carries a User object, whose uuid and id are both the member string.
            event.put("User", new JSONObject().put("uuid", member).put("id", member));
        }
        control("POST", "stub/events/" + conference.getId(), event);
    }

    /**
     * Records each call as "name" or "name:uuid".
     */
    static class Recorder implements CallListener, ConferenceEventsListener {
        /**
         * Callbacks may append while await reads on the test thread, hence the copy-on-write list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        boolean has(String event) {
            return events.contains(event);
        }

        void awaitEvent(String event) throws Exception {
            await(event, () -> has(event));
        }

        private void add(String name, ConferenceMember user) {
            // A null user gives the bare name, for example "end"; otherwise the name and uuid are
            // joined as "add:<uuid>".
            events.add(user == null ? name : name + ":" + user.getUuid());
        }

        public void onCallStarting() { add("starting", null); }
        public void onCallEnd() { add("end", null); }
        public void onTimedOutPerformingConnection() { add("timeout", null); }
        public void onCallEstablished() { add("established", null); }
        public void onError(Exception exception) { add("error", null); }
        public void onWaitModeratorBegin() { add("waitBegin", null); }
        public void onWaitModeratorEnd() { add("waitEnd", null); }
        public void onWatchMode() { add("watch", null); }
        public void onNetworkQualityChanged(boolean good) { add("quality:" + good, null); }
        public void onAddingMember(ConferenceMember user) { add("add", user); }
        public void onDeletingMember(ConferenceMember user) { add("del", user); }
        public void onStartTalking(ConferenceMember user) { add("talk", user); }
        public void onStopTalking(ConferenceMember user) { add("stopTalk", user); }
        public void onMutingMember(ConferenceMember user) { add("mute", user); }
        public void onUnmutingMember(ConferenceMember user) { add("unmute", user); }
        public void onConferenceLock() { add("lock", null); }
        public void onUnlockConference() { add("unlock", null); }
        public void onKickingMember(ConferenceMember user) { add("kick", user); }
        public void onConferenceCreate() { add("create", null); }
        public void onConferenceDestroy() { add("destroy", null); }
        /**
         * The status string goes into the name, so a connected invite is recorded as
         * "status:Connected:<uuid>".
         */
        public void onCallStatusChanged(ConferenceMember user) { add("status:" + user.getMeta().getStatusString(), user); }
        public void onStartRecording() { add("recording", null); }
        public void onStopRecording() { add("recordingStopped", null); }
        public void onScreenshareStart(ConferenceMember user) { add("share", user); }
        public void onScreenshareStop() { add("shareStop", null); }
    }
}
