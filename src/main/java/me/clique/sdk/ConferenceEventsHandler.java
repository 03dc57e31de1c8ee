/*
 * Keeps a live view of one conference over a Socket.IO connection and turns its messages into
 * ConferenceEventsListener callbacks. connect builds the socket with the conference id, token and
 * user uuid in the query. On each connect, the known members are reported gone and replaced by a
 * fresh list from the API. Every "event" message goes to onEvent, which switches on its Action on
 * the main looper. Member state lives in onlineUsers (keyed by uuid), talkingUser and
 * dialDeleteUserCandidates, while recording, grace and create/destroy events also update the
 * Conference. The outgoing methods emit over the same socket, so connect has to run first.
 */
package me.clique.sdk;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.clique.sdk.Log.LogCallStatusChanged;
import me.clique.sdk.Log.LogPlatform;
import me.clique.sdk.Log.LogStartDestroyConference;
import me.clique.sdk.Utils.Util;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceEventsHandler extends Clique {
    
    Conference conference;
    ConferenceMember user;
    /**
     * Runs on the main looper of the given context; event handling, deletions and the delayed
     * outbound removals all post their work here, so those changes to the member maps happen on
     * one thread.
     */
    Handler handler;
    /**
     * Assigned only in connect, so sendEvent, askScreensharing and every method built on them
     * depend on connect having run.
     */
    Socket socket;

    /**
     * Written directly by the socket's connect and disconnect callbacks, not through the handler.
     */
    private boolean isConnected = false;

    public ConferenceEventsHandler(Conference conference, ConferenceMember user, Context context) {
        this.conference = conference;
        this.user = user;
        this.handler = new Handler(context.getMainLooper());
    }

    private static String TAG = "Clique.SDK.SocketIO";

    /**
     * Lookups from socket events use the Caller-Caller-ID-Number (or, for call-status, Callee)
     * value as the key, while addMember stores entries under getUuid.
     */
    private Map<String, ConferenceMember> onlineUsers = new HashMap<>();
    // phone number -> uuid of an outbound member awaiting delayed removal
    private Map<String, String> dialDeleteUserCandidates = new HashMap<>();

    private ConferenceEventsListener conferenceEventsListener;
    private ConferenceInviteEventsListener conferenceInviteEventsListener;

    /**
     * Caller id of the member last reported as talking, or null; only one talker is tracked, and
     * stopTalking resets it.
     */
    private String talkingUser;

    /**
     * HashMap.values() is a live view, so the returned collection follows later additions and
     * removals instead of being a snapshot.
     */
    public Collection<ConferenceMember> getMembers() {
        return onlineUsers.values();
    }

    /**
     * The listener is stored before the socket is built, because the connect callback and every
     * event use it. A URISyntaxException from a bad API URL is only printed, which leaves socket
     * unassigned.
     */
    public void connect(ConferenceEventsListener conferenceEventsListener) {
        String conferenceId = conference.getId();
        this.setConferenceEventsListener(conferenceEventsListener);
        try {
            IO.Options options = new IO.Options();
            // When only an API key is configured, the user's own token is sent; otherwise the
            // authorization token is sent.
            String token = getOnlyApiKey() ? user.getToken() : getAuthorizationToken();
            options.query = "conference_id=" + conferenceId + "&token=" + token
                    + "&user_uuid=" + user.getUuid();
            socket = IO.socket(apiClient().getUrl(), options);
            // Removes every listener already on this socket instance, so the handlers below are
            // the only ones attached.
            socket.off();
            socket
                    .on("error", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                        }
                    })
                    .on("connect", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Log.i(TAG, "Connected");
                            isConnected = true;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // On every connect, including reconnects, members known from
                                    // before are reported deleted and the map is emptied before
                                    // the online list is fetched again.
                                    for (ConferenceMember user : onlineUsers.values()) {
                                        riseDeleteUserEvent(user);
                                    }
                                    onlineUsers.clear();
                                }
                            });
                            getUsersOnline();
                        }
                    })
                    .on("event", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            // Only a JSONObject payload is dispatched; any other payload is logged
                            // as a warning and dropped.
                            if (args[0] instanceof JSONObject) {
                                JSONObject reply = (JSONObject) args[0];
                                onEvent(reply);
                            } else {
                                Log.w(Clique.TAG, "Invalid format of socket event. Value: " + args[0].toString());
                            }
                        }
                    })
                    .on("disconnect", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            isConnected = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A member still marked as talking when the link drops gets a
                                    // final onStopTalking, so no talking state outlives the
                                    // connection.
                                    if (talkingUser != null) {
                                        stopTalking(talkingUser);
                                    }
                                }
                            });
                        }
                    });
            socket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * All parsing and dispatch happen inside one posted runnable. Any exception, such as a
     * JSONException for a missing Action or User, is caught and printed, so one bad message does
     * not affect later ones.
     */
    private void onEvent(JSONObject body) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String action = body.getString("Action");
                    Log.i(TAG + ".ConferenceEventsHandler", action);
                    String sipId = null;
                    ConferenceMember member = null;
                    // When this field is absent or null, sipId and member stay null, and the
                    // member-specific cases below do nothing.
                    if (!body.isNull("Caller-Caller-ID-Number")) {
                        sipId = body.getString("Caller-Caller-ID-Number");
                        member = findUser(sipId);
                    }
                    Log.d(Clique.TAG, "Socket event body: " + body);
                    switch (action) {
                        case "add-member": {
                            JSONObject userJS = body.getJSONObject("User");
                            addMember(userJS);
                            break;
                        }
                        case "del-member":
                            if (member != null && member.getMeta() != null && member.getMeta().getNumber() != null && "outbound".equals(member.getMeta().getDirection())) {
                                // outbound members are removed after a delay unless they rejoin with the same number
                                final String number = member.getMeta().getNumber();
                                final String uuid = member.getUuid();
                                // Example: a member with number N and uuid A leaves. If an
                                // add-member with number N arrives within 30 s, addMember deletes
                                // A at once and removes N from this map, so the timer later finds
                                // nothing to do.
                                dialDeleteUserCandidates.put(number, uuid);
                                final Timer timer = new Timer();
                                TimerTask timerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // The timer's thread ends here, and the check runs on the
                                        // main looper, where the map is changed. A candidate
                                        // already handled by a rejoin has been removed from the map
                                        // and is skipped.
                                        timer.cancel();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (dialDeleteUserCandidates.containsKey(number)) {
                                                    deleteMember(dialDeleteUserCandidates.get(number));
                                                }
                                            }
                                        });
                                    }
                                };
                                // Delay in milliseconds, 30000 = 30 s. A new Timer thread is
                                // created for each such deletion, and ends once it fires.
                                timer.schedule(timerTask, 30000);
                            } else {
                                // For a non-outbound member, or one that was not found, the
                                // removal is attempted with the raw sipId; an unknown or absent
                                // id is ignored in deleteMember.
                                deleteMember(sipId);
                            }
                            break;
                        case "start-talking":
                            if (member != null) {
                                // A later start-talking overwrites this without any stop callback
                                // for the previous talker.
                                talkingUser = sipId;
                                getConferenceEventsListener().onStartTalking(member);
                            }
                            break;
                        case "stop-talking":
                            // Runs even for an unknown or null sipId; stopTalking then clears
                            // talkingUser and passes null to the listener.
                            stopTalking(sipId);
                            break;
                        case "mute-member":
                            if (member != null) {
                                getConferenceEventsListener().onMutingMember(member);
                            }
                            break;
                        case "unmute-member":
                            if (member != null) {
                                getConferenceEventsListener().onUnmutingMember(member);
                            }
                            break;
                        case "lock":
                            getConferenceEventsListener().onConferenceLock();
                            break;
                        case "unlock":
                            getConferenceEventsListener().onUnlockConference();
                            break;
                        case "kick-member":
                            if (member != null) {
                                getConferenceEventsListener().onKickingMember(member);
                                EventBus.getDefault().post(new LogPlatform("kick member"));
                            }
                            break;
                        case "conference-create":
                            // Start time is the device's current time when the event is handled;
                            // conference-destroy sets it back to null.
                            conference.setStartTime(Calendar.getInstance().getTime());
                            getConferenceEventsListener().onConferenceCreate();
                            EventBus.getDefault().post(new LogStartDestroyConference("conference start", conference));
                            break;
                        case "conference-destroy":
                            conference.setStartTime(null);
                            getConferenceEventsListener().onConferenceDestroy();
                            EventBus.getDefault().post(new LogStartDestroyConference("conference destroy", conference));
                            break;
                        case "setgrace":
                            // Only ever sets the flag to true; no event handled here sets it back
                            // to false.
                            conference.setContinueWhenModeratorDisconnected(true);
                            break;
                        case "start-recording":
                            conference.setRecorded(true);
                            getConferenceEventsListener().onStartRecording();
                            EventBus.getDefault().post(new LogPlatform("start recording"));
                            break;
                        case "stop-recording":
                            conference.setRecorded(false);
                            getConferenceEventsListener().onStopRecording();
                            EventBus.getDefault().post(new LogPlatform("stop recording"));
                            break;
                        case "screen-share-start":
                            if (member != null) {
                                getConferenceEventsListener().onScreenshareStart(member);
                            }
                            break;
                        case "screen-share-stop":
                            if (member != null) {
                                getConferenceEventsListener().onScreenshareStop();
                            }
                            break;
                        // When the callee id is present, it replaces the caller-based lookup;
                        // otherwise the member found from the caller id is used.
                        case "call-status": {
                            String status = body.getString("Status");
                            if (!body.isNull("Caller-Callee-ID-Number")) {
                                sipId = body.getString("Caller-Callee-ID-Number");
                                member = findUser(sipId);
                            }
                            if (member == null) {
                                Log.e(TAG, "On event 'call-status' member was not found");
                                // This return ends the whole posted runnable, so an unknown member
                                // produces no invite callback either.
                                return;
                            }
                            // phoneNumber stays null for a member without meta, and the invite
                            // listener receives that null.
                            String phoneNumber = member.getMeta() != null ? member.getMeta().getNumber() : null;
                            if (member != null && member.getMeta() != null) {
                                member.getMeta().setStatusString(status);
                                getConferenceEventsListener().onCallStatusChanged(member);
                                EventBus.getDefault().post(new LogCallStatusChanged(member));
                            }
                            if (conferenceInviteEventsListener != null) {
                                conferenceInviteEventsListener.callStatusChanged(phoneNumber, status);
                            }
                            Log.i(Clique.TAG, "Call status changed: " + status + " phone number" + phoneNumber);
                            InviteCallContact.getStatusByString(status);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns null after logging for any missing key, including a null sipId.
     */
    private ConferenceMember findUser(String sipId) {
        if (onlineUsers.containsKey(sipId)) {
            return onlineUsers.get(sipId);
        } else {
            Log.e(TAG, "User with " + sipId + " not found in member list");
            return null;
        }
    }

    /**
     * Parses the User object with the API client's Gson and always requests an onAddingMember
     * callback.
     */
    private void addMember(JSONObject userJS) {
        ConferenceMember user = apiClient()
                .getGson()
                .fromJson(String.valueOf(userJS), ConferenceMember.class);
        addMember(user, true);
    }

    /**
     * The moderator flag is recomputed from the conference on every add. A rejoin by number
     * deletes the old uuid and drops the pending candidate. Since deleteMember posts its work, the
     * old entry (uuid A) is removed in a later looper turn, after the new one (uuid B) is stored.
     * A uuid already in the map is neither replaced nor reported again.
     */
    private void addMember(ConferenceMember user, boolean needRiseEvent) {
        user.setModerator(conference.isModerator(user));
        if (user.getMeta() != null && user.getMeta().getNumber() != null && dialDeleteUserCandidates.containsKey(user.getMeta().getNumber())) {
            deleteMember(dialDeleteUserCandidates.get(user.getMeta().getNumber()));
            dialDeleteUserCandidates.remove(user.getMeta().getNumber());
        }
        if (!onlineUsers.containsKey(user.getUuid())) {
            onlineUsers.put(user.getUuid(), user);
            if (needRiseEvent) {
                getConferenceEventsListener().onAddingMember(user);
            }
        }
    }

    /**
     * Scans the current members; returns false when the conference is null or no member is online.
     */
    public boolean isModeratorAvailable() {
        if (conference != null) {
            for (ConferenceMember user : onlineUsers.values()) {
                if (conference.isModerator(user)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used on reconnect, where the map is then cleared in one step instead of entry by entry.
     */
    private void riseDeleteUserEvent(ConferenceMember user) {
        getConferenceEventsListener().onDeletingMember(user);
    }

    /**
     * Posts again, so the removal runs in a later main-looper turn even when called from the main
     * looper. stopTalking comes first, while the member is still in the map, so onStopTalking
     * receives it rather than null. A null or unknown id produces no onDeletingMember.
     */
    private void deleteMember(final String sipId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sipId != null && sipId.equals(talkingUser)) {
                    stopTalking(sipId);
                }
                if (onlineUsers.containsKey(sipId)) {
                    ConferenceMember user = onlineUsers.get(sipId);
                    onlineUsers.remove(sipId);
                    getConferenceEventsListener().onDeletingMember(user);
                }
            }
        });
    }

    /**
     * Clears talkingUser whatever id is passed, then reports the member stored under sipId, or
     * null when there is none.
     */
    private void stopTalking(String sipId) {
        this.talkingUser = null;
        getConferenceEventsListener().onStopTalking(onlineUsers.get(sipId));
    }

    /**
     * Each returned member is added with an event, and uuids already known are skipped by
     * addMember. When several members share their screen, the last one in the list becomes the
     * conference's screensharing user.
     */
    private void getUsersOnline() {
        String conferenceId = conference.getId();
        apiClient().getUsersOnline(conferenceId, new WebServiceListener<List<ConferenceMember>>() {
            @Override
            public void onResponse(List<ConferenceMember> users) {
                for (ConferenceMember user : users) {
                    addMember(user, true);
                    if (user.isScreenShared()) {
                        conference.setScreensharingRunnedOnPeer(true);
                        conference.setScreensharingUser(user);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * mute-local and unmute-local carry the target uuid, so the same events serve both other
     * members and the local user.
     */
    public void muteMember(ConferenceMember user) {
        sendEvent("mute-local", user.getUuid());
    }

    public void unmuteMember(ConferenceMember user) {
        sendEvent("unmute-local", user.getUuid());
    }

    public void muteLocal() {
        sendEvent("mute-local", this.user.getUuid());
    }

    public void unmuteLocal() {
        sendEvent("unmute-local", this.user.getUuid());
    }

    /**
     * Broadcasts a call-me request from this user to the conference's screensharing user, which is
     * read without a null check. The broadcast is emitted directly, without sendEvent's connection
     * check.
     */
    public void askScreensharing() {
        JSONObject eventBody = new JSONObject();
        try {
            eventBody.put("Action", "call-me");
            eventBody.put("Room", conference.getId());
            eventBody.put("Caller-Caller-ID-Number", this.user.getUuid());
            eventBody.put("Callee-Callee-ID-Number", conference.getScreensharingUser().getUuid());
            eventBody.put("Time", Util.getTimestamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        socket.emit("broadcast", eventBody);
    }

    public void kickMember(ConferenceMember user) {
        sendEvent("kick", user.getUuid());
    }

    /**
     * Kicks at most the first member whose meta number equals phoneNumber; equals is called on
     * phoneNumber, so it must not be null.
     */
    public void kickMember(String phoneNumber) {
        for (ConferenceMember user : onlineUsers.values()) {
            if (phoneNumber.equals(user.getMeta().getNumber())) {
                this.kickMember(user);
                break;
            }
        }
    }

    public void conferenceLock() {
        sendEvent("lock", null);
    }

    public void conferenceUnlock() {
        sendEvent("unlock", null);
    }

    /**
     * When the socket is not connected, the event is logged and dropped, not queued. A null msg is
     * emitted as is, as lock, unlock and setgrace do.
     */
    private void sendEvent(String event, String msg) {
        Log.i(TAG, "Send event " + event + " " + msg);
        if (!socket.connected()) {

            return;
        }
        socket.emit(event, msg);
    }

    /**
     * Sends setgrace with a null payload; disconnectAll sends the same event with "2".
     */
    public void disconnectOnlyModerator() {
        sendEvent("setgrace", null);
    }

    public void disconnectAll() {
        sendEvent("setgrace", "2");
    }

    public boolean isConnected() {
        return isConnected;
    }

    public ConferenceEventsListener getConferenceEventsListener() {
        return conferenceEventsListener;
    }

    public void setConferenceEventsListener(ConferenceEventsListener conferenceEventsListener) {
        this.conferenceEventsListener = conferenceEventsListener;
    }

    /**
     * Disconnects only an existing, connected socket; the disconnect callback then clears
     * isConnected and ends any talking state.
     */
    public void disconnect() {
        if (this.socket != null && this.socket.connected()) {
            socket.disconnect();
        }

    }

    public void setConferenceInviteEventsListener(ConferenceInviteEventsListener conferenceInviteEventsListener) {
        this.conferenceInviteEventsListener = conferenceInviteEventsListener;
    }
}
