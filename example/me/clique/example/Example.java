/*
 * Runs one scripted session through the SDK from start to finish. It creates a user and a
 * conference, calls it, invites a number, records, mutes, lists online members and hangs up, then
 * reads call history and looks up an unknown conference. Each REST job gets a listener from print,
 * which appends its response or error to results. await then pumps the main looper through waitFor
 * until results reaches the wanted count and returns that entry. Call and conference events go to
 * one dynamic proxy that records each callback name in callbacks, which later waitFor conditions
 * check, so the steps depend on running in the order written.
 */
package me.clique.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import me.clique.sdk.CallListener;
import me.clique.sdk.CallState;
import me.clique.sdk.CallSummary;
import me.clique.sdk.Clique;
import me.clique.sdk.Conference;
import me.clique.sdk.ConferenceEventsListener;
import me.clique.sdk.ConferenceMember;
import me.clique.sdk.WebServiceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app using the SDK, with Robolectric as its Android host and the stand-in as the Clique
 * servers: stubs/run mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Entries are kept in arrival order, one per job, and await reads them by position. The fixed
     * counts 1, 2 and 3 therefore assume each earlier job has added exactly one entry. It is a
     * thread-safe list, so entries added on any thread can be read by the waiting test thread.
     */
    final List<Object> results = new CopyOnWriteArrayList<>();
    /**
     * Callback method names in arrival order, with duplicates kept; the invite step counts two
     * onCallStatusChanged entries here.
     */
    final List<String> callbacks = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        Clique.init(RuntimeEnvironment.getApplication(), "my-api-key");

        Clique.apiClient().createNewUser("Ann", print("user"));
        // The first entry is the user; if the job reported an error, the stored Exception fails
        // this cast with ClassCastException.
        ConferenceMember ann = (ConferenceMember) await(1);
        System.out.println("user uuid: " + ann.getUuid());

        Clique.apiClient().createConferenceWithModerator(ann.getUuid(), print("conference"));
        Conference conference = (Conference) await(2);
        System.out.println("conference " + conference.getId() + ", dial-in " + conference.getPhoneNumber());

        // Every callback of both listeners is printed as it arrives.
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{CallListener.class, ConferenceEventsListener.class}, (proxy, method, args) -> {
                    // Only callbacks whose first argument is a ConferenceMember print a uuid and
                    // status; args is null for methods without arguments, which the check guards.
                    ConferenceMember member = args != null && args[0] instanceof ConferenceMember ? (ConferenceMember) args[0] : null;
                    System.out.println("  callback " + method.getName() + (member == null ? "" : " " + member.getUuid()
                            + " " + member.getMeta().getStatusString()));
                    callbacks.add(method.getName());
                    return null;
                });
        // The same proxy serves as both listeners, so callbacks merges both event streams.
        conference.call(ann, (CallListener) listener, (ConferenceEventsListener) listener);
        // Both the Active state and an added member must be seen before the invite goes out.
        waitFor(() -> conference.getCallState() == CallState.Active && callbacks.contains("onAddingMember"));
        System.out.println("call state: " + conference.getCallState());

        conference.invite("(202) 555-0147", "Bob", print("invite sent"));
        // The third entry is the invite's response, or the label "invite sent" if that response
        // was null.
        await(3);
        // Waits for exactly two status changes in total; any other count runs waitFor to its
        // limit, and the test then carries on.
        waitFor(() -> callbacks.stream().filter("onCallStatusChanged"::equals).count() == 2);

        conference.startRecording(print("recording started"));
        waitFor(() -> callbacks.contains("onStartRecording"));
        conference.stopRecording(print("recording stopped"));
        waitFor(() -> callbacks.contains("onStopRecording"));

        conference.mute();
        waitFor(conference::isMuted);
        conference.unmute();
        waitFor(() -> !conference.isMuted());
        System.out.println("muted: " + conference.isMuted());

        conference.setSpeakerOutput(true);
        System.out.println("speaker: " + conference.isSpeakerOutput());

        // A member without a number prints its uuid alone.
        for (ConferenceMember member : conference.getMembersOnline()) {
            System.out.println("online: " + member.getUuid() + (member.getMeta().getNumber() == null ? "" : " " + member.getMeta().getNumber()));
        }

        conference.hangup();
        waitFor(() -> callbacks.contains("onCallEnd"));
        conference.close();

        Clique.apiClient().getUserCallHistory(ann.getUuid(), 10, 0, new ArrayList<>(), print("history"));
        // results.size() + 1 is the position of the entry this job adds next, so the index follows
        // however many entries earlier steps left. If the job reported an error, the List cast
        // fails.
        for (CallSummary call : (List<CallSummary>) await(results.size() + 1)) {
            System.out.println("  call " + call.getConferenceId() + " at " + call.getStartTimeString() + " for " + call.getDurationString());
        }

        // As ApiTest shows for an unknown id, find reports an error, which print stores as an
        // Exception; await returns it without a cast.
        Conference.find("no-such-conference", print("find"));
        await(results.size() + 1);
    }

    <T> WebServiceListener<T> print(String what) {
        // Each listener prints its label and adds exactly one entry, whether it gets a response or
        // an error.
        return new WebServiceListener<T>() {
            public void onResponse(T response) {
                System.out.println(what + ": ok");
                // A null response is stored as the label instead, so the entry still shows which
                // job answered.
                results.add(response == null ? what : response);
            }

            public void onError(Exception e) {
                System.out.println(what + ": error: " + e.getMessage());
                results.add(e);
            }
        };
    }

    /**
     * count is 1-based, so await(1) returns results.get(0); if waitFor gives up first, get throws
     * IndexOutOfBoundsException.
     */
    Object await(int count) throws Exception {
        waitFor(() -> results.size() >= count);
        return results.get(count - 1);
    }

    /**
     * Runs Robolectric's main looper, where the SDK delivers its answers, until the condition holds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of idle plus a 10 ms sleep, about ten seconds; a condition already
        // true returns without idling. If it never holds, the method returns quietly and leaves
        // the failure to the caller.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
