/*
 * Conference is a Gson-mapped conference record whose transient fields hold runtime call state,
 * and it drives one user's participation in that conference. call() checks the lock and moderator
 * rule, resolves the node domain (fetching the record when it is missing), and starts the SIP call
 * through one MediaClient shared by every instance. Both call() and the public connectToSocket()
 * open a ConferenceEventsHandler; its events are relayed to the app's ConferenceEventsListener and
 * also update local mute, lock, moderator-wait and screensharing state. Call state is reported as
 * Active only for the instance whose id matches the conference the shared MediaClient is in.
 * Member, lock, mute and invite-listener actions are forwarded to the handler, so they do nothing
 * until call() or connectToSocket() has created it.
 */
package me.clique.sdk;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import me.clique.sdk.Log.LogNetworkQualitySwitch;
import me.clique.sdk.webrtc.MediaClient;
import me.clique.sdk.webrtc.Screensharing.ScreensharingClient;
import me.clique.sdk.webrtc.Screensharing.ScreensharingConfiguration;

import org.greenrobot.eventbus.EventBus;

public class Conference extends Clique{

    /**
     * One media client serves the whole process. Because it is static, it holds at most one SIP
     * call at a time, whichever Conference started it.
     */
    private static transient MediaClient mediaClient;

    /**
     * Creates the shared client lazily with the SDK context on first use, then returns the same
     * instance on every later call.
     */
    public static MediaClient getMediaClient(){
        if (mediaClient == null)  {
            mediaClient = new MediaClient(Clique.getContext());
            Log.i(Clique.TAG, "Create instance of SipProvider");
        }
        return mediaClient;
    }

    /**
     * Creates Meta on demand, so callers never get null and can set source or team id directly on
     * the returned object.
     */
    public Meta getMeta() {
        if (meta == null){
            meta = new Meta();
        }

        return meta;
    }

    /**
     * Returns null instead of going through getMediaClient, so asking which conference is in call
     * never creates the media client as a side effect.
     */
    public static Conference getConferenceInCall(){
        if (mediaClient == null){
            return null;
        }else{
            return getMediaClient().getConferenceInCall();
        }
    }

    /**
     * Like getConferenceInCall, this answers null while no media client exists and does not create
     * one.
     */
    public static Conference getActiveConference(){
        if (mediaClient == null){
            return null;
        }else{
            return getMediaClient().getActiveConference();
        }
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isContinueWhenModeratorDisconnected() {
        return isContinueWhenModeratorDisconnected;
    }

    public void setContinueWhenModeratorDisconnected(boolean continueWhenModeratorDisconnected) {
        isContinueWhenModeratorDisconnected = continueWhenModeratorDisconnected;
    }

    public String getFormattedPhoneNumber() {
        return formattedPhoneNumber;
    }

    public void setFormattedPhoneNumber(String formattedPhoneNumber) {
        this.formattedPhoneNumber = formattedPhoneNumber;
    }

    public boolean isRecorded() {
        return isRecorded;
    }

    public void setRecorded(boolean recorded) {
        isRecorded = recorded;
    }

    public boolean isBadNetworkQuality() {
        return isBadNetworkQuality;
    }

    public void setBadNetworkQuality(boolean badNetworkQuality) {
        isBadNetworkQuality = badNetworkQuality;
    }

    public ConferenceMember getScreensharingUser() {
        return screensharingUser;
    }

    public boolean isScreensharingRunnedOnPeer() {
        return isScreensharingRunnedOnPeer;
    }

    public void setScreensharingRunnedOnPeer(boolean screensharingRunnedOnPeer) {
        isScreensharingRunnedOnPeer = screensharingRunnedOnPeer;
    }

    public void setScreensharingUser(ConferenceMember screensharingUser) {
        this.screensharingUser = screensharingUser;
    }


    /**
     * Inner (non-static) class, so each Meta instance belongs to an enclosing Conference.
     */
    public class Meta {
        private String source;
        private String teamId;

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getTeamId() {
            return teamId;
        }

        public void setTeamId(String teamId) {
            this.teamId = teamId;
        }
    }
    /**
     * Zero means the call has not been established yet. call() resets it and onCallEstablished
     * sets it, and getDurationMillis reads zero as "no duration".
     */
    private transient long startTimeMillis = 0;
    private boolean isMute = false;
    private transient long durationLastConference = 0;
    /**
     * Set by lock(), by the socket lock and unlock events, and read by call() to turn away
     * non-moderators. It is not transient, so it also maps from the record.
     */
    private boolean locked;
    private transient ConferenceEventsHandler conferenceEventsHandler;
    private transient ConferenceEventsListener conferenceEventsListener;
    private transient CallListener callListener;
    private String phoneNumber;
    private String formattedPhoneNumber;
    private transient ConferenceMember conferenceMember;
    private boolean isRecorded;


    /**
     * Runs right after callInternal has begun the call. It seeds isMute from the joins-muted
     * setting so that onCallEstablished applies it. When waiting for the moderator is required and
     * the joining member is not the creator, it signals onWaitModeratorBegin. It needs
     * callListener and conferenceMember already assigned.
     */
    private void initConferenceWithSettings(){
        if (getSettings() != null){
            isMute = getSettings().isE1JoinsMuted();
        }

        if (getSettings() != null && getSettings().isWaitForModerator() && !isModerator(conferenceMember)){
            callListener.onWaitModeratorBegin();
        }
    }

    /**
     * This method is the entry point for working with the conference.
     * Method parameters {@link ConferenceMember}: access data for the conference.
     *
     * @param user ConferenceMember - access data for the conference.
     * @param listener CallListener
     * @param conferenceEventsListener ConferenceEventsListener
     */
    public void call(ConferenceMember user, CallListener listener, ConferenceEventsListener conferenceEventsListener) {
        // Listener, member and callback must be stored before callInternal, because callFromSip
        // reads conferenceMember and every relayed callback uses callListener.
        setConferenceEventsListener(conferenceEventsListener);
        // Reset so getDurationMillis returns 0 until this new call is established.
        startTimeMillis = 0;
        conferenceMember = user;
        callListener = listener;

        // Example: the conference is locked and the user's uuid equals creatorUuid, so the call is
        // allowed. Any other user gets onCallEnd at once and no SIP call is made.
        boolean isAllowCall = isModerator(user) || !isLocked();

        if (!isAllowCall) {
            callListener.onCallEnd();
        } else{
            callInternal();

            initConferenceWithSettings();
        }
        // Runs in both branches, so a user turned away by the lock still receives conference
        // events over the socket.
        connectToSocket(user);
    }

    private transient boolean isFirstCallAttempt = true;
    private transient boolean isContinueWhenModeratorDisconnected = false;

    private void callInternal() {
        assignFsDomainAndCall();
    }

    /**
     * Lets an app receive conference events without placing a call. The listener and member are
     * stored first because the relay and its mute handling read them when events arrive.
     */
    public void connectToSocket(ConferenceMember conferenceMember, ConferenceEventsListener conferenceEventsListener) {
        setConferenceEventsListener(conferenceEventsListener);
        this.conferenceMember = conferenceMember;
        connectToSocket(conferenceMember);
    }

    private void connectToSocket(ConferenceMember member) {
        // The handler is built once and reused. The member is passed only at construction, so a
        // later call with a different member keeps the first member's handler.
        if (conferenceEventsHandler == null) {
            conferenceEventsHandler = new ConferenceEventsHandler(this, member, Clique.getContext());
        }

        // Connecting only when not already connected keeps repeated call or connectToSocket calls
        // from registering a second relay.
        if (!conferenceEventsHandler.isConnected()) {
            final Conference conference = this;
            // Each relay method reads the conferenceEventsListener field when the event fires, so
            // a later setConferenceEventsListener redirects events without reconnecting.
            conferenceEventsHandler.connect(new ConferenceEventsListener() {
                @Override
                public void onAddingMember(ConferenceMember user) {
                    conferenceEventsListener.onAddingMember(user);

                    // With wait-for-moderator on, the creator joining ends the wait. callListener
                    // is null when only connectToSocket was used, hence the check.
                    if (getSettings() != null && getSettings().isWaitForModerator()) {
                        if (isModerator(user) && callListener != null) {
                            callListener.onWaitModeratorEnd();
                        }
                    }
                }

                @Override
                public void onDeletingMember(ConferenceMember user) {
                    conferenceEventsListener.onDeletingMember(user);

                    // The creator leaving starts the moderator wait again, mirroring the join case
                    // above.
                    if (getSettings() != null && getSettings().isWaitForModerator()) {
                        if (isModerator(user) && callListener != null) {
                            callListener.onWaitModeratorBegin();
                        }
                    }
                }
                @Override
                public void onStartTalking(ConferenceMember user) {
                    conferenceEventsListener.onStartTalking(user);
                }

                @Override
                public void onStopTalking(ConferenceMember user) {
                    conferenceEventsListener.onStopTalking(user);
                }

                @Override
                public void onMutingMember(ConferenceMember user) {
                    conferenceEventsListener.onMutingMember(user);

                    // Only a mute aimed at this user (uuid match) silences local media and updates
                    // isMute. Mutes of other members are only forwarded.
                    if (user.getUuid().equals(conferenceMember.getUuid())) {
                        getMediaClient().mute();
                        isMute = true;
                    }
                }

                @Override
                public void onUnmutingMember(ConferenceMember user) {
                    conferenceEventsListener.onUnmutingMember(user);

                    // The same uuid match as the mute case, so a remote unmute of this user
                    // reopens local audio.
                    if (user.getUuid().equals(conferenceMember.getUuid())) {
                        getMediaClient().unmute();
                        isMute = false;
                    }
                }

                @Override
                public void onConferenceLock() {
                    // The flag changes before the listener is told, so a listener that reads
                    // isLocked sees the new value.
                    conference.locked = true;
                    conferenceEventsListener.onConferenceLock();
                }

                @Override
                public void onUnlockConference() {
                    conference.locked = false;
                    conferenceEventsListener.onUnlockConference();
                }

                @Override
                public void onKickingMember(ConferenceMember user) {
                    conferenceEventsListener.onKickingMember(user);
                }

                @Override
                public void onConferenceCreate() {
                    conferenceEventsListener.onConferenceCreate();
                }

                @Override
                public void onConferenceDestroy() {
                    // Hangs up before notifying. hangup acts only when this conference's call is
                    // Active, so an idle instance just forwards the event.
                    hangup();
                    conferenceEventsListener.onConferenceDestroy();
                }

                @Override
                public void onCallStatusChanged(ConferenceMember user) {
                    conferenceEventsListener.onCallStatusChanged(user);
                }

                @Override
                public void onStartRecording() {
                    conferenceEventsListener.onStartRecording();
                }

                @Override
                public void onStopRecording() {
                    conferenceEventsListener.onStopRecording();
                }

                @Override
                public void onScreenshareStart(ConferenceMember member) {
                    // A share start is ignored unless this conference's call is Active. Otherwise
                    // it records the sharer, which joinScreensharingVideo later needs.
                    if (conference.getCallState() != CallState.Active){
                        return;
                    }

                    isScreensharingRunnedOnPeer = true;
                    setScreensharingUser(member);
                    conferenceEventsListener.onScreenshareStart(member);
                }

                @Override
                public void onScreenshareStop() {
                    // Clearing the flag and stopping the local screensharing client keeps no video
                    // session open after the peer stops sharing.
                    isScreensharingRunnedOnPeer = false;
                    leaveScreenSharingVideo();
                    conferenceEventsListener.onScreenshareStop();
                }
            });
        }
    }

    /**
     * Kick participant from conference
     * @param member
     */
    public void kickMember(ConferenceMember member){
        // These moderation forwards are no-ops until a socket connection has created the handler.
        if (conferenceEventsHandler != null){
            conferenceEventsHandler.kickMember(member);
        }
    }

    /**
     * Kick participant from conference by phone number
     * @param phoneNumber
     */
    public void kickMember(String phoneNumber){
        if (conferenceEventsHandler != null){
            conferenceEventsHandler.kickMember(phoneNumber);
        }
    }

    /**
     * Disconnect only moderator from conference
     */
    public void disconnectOnlyModerator(){
        if (conferenceEventsHandler != null){
            conferenceEventsHandler.disconnectOnlyModerator();
        }
    }

    /**
     * Disconnect all participants from conference
     */
    public void disconnectAll(){
        if (conferenceEventsHandler != null){
            conferenceEventsHandler.disconnectAll();
        }
    }

    /**
     * Mute conference participant
     * @param member
     */
    public void muteMember(ConferenceMember member) {
        if (conferenceEventsHandler != null) {
            conferenceEventsHandler.muteMember(member);
        }
    }

    /**
     * Unmute conference participant
     * @param member
     */
    public void unmuteMember(ConferenceMember member) {
        if (conferenceEventsHandler != null) {
            conferenceEventsHandler.unmuteMember(member);
        }
    }

    /**
     * Mute current user
     */
    public void mute() {
        // Only sends the request over the socket. MediaClient and isMute change in the
        // onMutingMember relay when the event for this user comes back.
        if (getCallState() == CallState.Active) {
            if (conferenceEventsHandler != null){
                conferenceEventsHandler.muteLocal();
            }
        }
    }

    /**
     * Unmute current user
     */
    public void unmute() {
        // Same as mute: the media client is unmuted by the onUnmutingMember relay, not here.
        if (getCallState() == CallState.Active) {
            conferenceEventsHandler.unmuteLocal();
        }
    }


    /**
     *
     * @return List of {@link ConferenceMember} who connect to conference
     */
    public Collection<ConferenceMember> getMembersOnline() {
        // Before any socket connection this returns an empty immutable set rather than null.
        if (conferenceEventsHandler != null){
            return conferenceEventsHandler.getMembers();
        }else{
            return Collections.emptySet();
        }
    }

    private void assignFsDomainAndCall(){
        // The node domain comes with the conference record. When this object was built without it,
        // the record is fetched again first, and the SIP call starts only inside the response. If
        // that fetch fails, no call is made, and callListener is told through onError.
        if (TextUtils.isEmpty(nodeDomain)) {
            Clique.apiClient().getConferenceWithId(getId(), new WebServiceListener<Conference>() {
                @Override
                public void onResponse(Conference object) {
                    // Only nodeDomain is copied from the fetched record. Every other field of this
                    // instance stays as it was.
                    nodeDomain = object.nodeDomain;
                    callFromSip();
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    callListener.onError(e);
                }
            });
        } else {
            callFromSip();
        }
    }

    /**
     * Authenticates the SIP call with the member's uuid and SIP password against nodeDomain. The
     * media callbacks are wrapped so local state is updated before the app's callListener hears of
     * them.
     */
    private void callFromSip(){
        getMediaClient()
                .call(this, conferenceMember.getUuid(), conferenceMember.getSipPwd(), nodeDomain, new CallListener() {
                    @Override
                    public void onCallStarting() {
                        callListener.onCallStarting();
                    }

                    @Override
                    public void onCallEnd() {
                        // Ending the call also tears down any screensharing video session.
                        callListener.onCallEnd();
                        leaveScreenSharingVideo();
                    }

                    @Override
                    public void onTimedOutPerformingConnection() {
                        callListener.onTimedOutPerformingConnection();
                    }

                    // This media callback is deliberately dropped and never reaches callListener.
                    @Override
                    public void onWatchMode() {

                    }

                    @Override
                    public void onCallEstablished() {
                        // Mute state may have been set from settings or socket events before media
                        // existed, so it is applied to the media client once the call is up.
                        if (isMute) {
                            getMediaClient().mute();
                        } else {
                            getMediaClient().unmute();
                        }

                        // Duration is measured from establishment, not from dialing.
                        startTimeMillis = System.currentTimeMillis();
                        callListener.onCallEstablished();
                    }

                    @Override
                    public void onError(Exception e) {
                        callListener.onError(e);
                    }

                    // Wait-moderator signals from the media client are ignored. callListener gets
                    // them from initConferenceWithSettings and the socket relay instead.
                    @Override
                    public void onWaitModeratorBegin() {

                    }

                    @Override
                    public void onWaitModeratorEnd() {

                    }

                    @Override
                    public void onNetworkQualityChanged(boolean isNetworkQualityBad) {
                        isBadNetworkQuality = isNetworkQualityBad;
                        callListener.onNetworkQualityChanged(isNetworkQualityBad);

                        // An event is posted only on a switch to bad quality. A return to good
                        // quality posts nothing.
                        if (isNetworkQualityBad){// log the switch to bad network quality
                            EventBus.getDefault().post(new LogNetworkQualitySwitch());
                        }
                    }
                });
        Log.i(Clique.TAG, "Call starts for conference " + id);
    }
    /**
     * End conference
     */
    public void hangup() {
        // The Active check is per conference id, so hanging up through one Conference never ends
        // another conference's call.
        if (getCallState() == CallState.Active) {
            getMediaClient().hangup();
        }
    }

    /**
     * Hangs up, then drops the socket. The handler object is kept, so a later connectToSocket
     * reconnects through it, because connectToSocket checks only isConnected.
     */
    public void close(){
        hangup();

        if (conferenceEventsHandler != null){
            conferenceEventsHandler.disconnect();
        }
    }

    /**
     * Method to send call invite. It allows to send call invite for some phone number either to another call platform user
     * @param user current pending conference participant
     * @param userContact user who will receive call invite
     * @param listener boolean response. Notify whether the invite was sent or not
     */
    public void sendCallInvite(ConferenceMember user, final ConferenceMember userContact, final WebServiceListener<Boolean> listener) {
        // A contact without meta returns silently, and the listener is never called.
        if (userContact.getMeta() == null){
            return;
        }

        String contact;
        // Prefers the phone number and falls back to the uuid. Example: a meta number of "" sends
        // the invite to the contact's uuid.
        if (TextUtils.isEmpty(userContact.getMeta().getNumber())){
            contact = userContact.getUuid();
        }else{
            contact = userContact.getMeta().getNumber();
        }

        Clique.apiClient().sendInvites(getId(), user.getId(), contact, userContact.getMeta().getName(), new WebServiceListener<Boolean>() {
            @Override
            public void onResponse(Boolean isOk) {
                listener.onResponse(isOk);
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        });
    }

    /**
     * Static lookup that needs no instance; the result arrives asynchronously through the
     * listener.
     */
    public static void find(String conferenceId, WebServiceListener<Conference> listener) {
        Clique.apiClient().getConferenceWithId(conferenceId, listener);
    }

    private String nodeDomain;
    private String id;
    private String creatorUuid;
    private Date startTime;
    private Meta meta;

    /**
     * Maps the JSON key "Settings", which is capitalized, unlike the other fields.
     */
    @SerializedName("Settings")
    private ConferenceSettings settings;

    /**
     * Get network domain
     * @return network domain
     */
    public String getNodeDomain() {
        return nodeDomain;
    }

    public void setNodeDomain(String nodeDomain) {
        this.nodeDomain = nodeDomain;
    }

    /**
     * Get conference id
     * @return conference id
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get conference duration as milliseconds
     *
     * @return duration as milliseconds since the call was established
     */
    public long getDurationMillis() {
        // Example: established at 1,000 ms and now 61,000 ms gives 60,000. Before establishment
        // this gives 0.
        if (startTimeMillis == 0) {
            return 0;
        } else {
            return System.currentTimeMillis() - startTimeMillis;
        }
    }


    public Date getStartTime() {
        return startTime;
    }

    /**
     * Get use current status of call after call called
     *
     * @return CallState status of call
     */
    public CallState getCallState() {
        // Any instance whose id matches the conference in the shared client gets the live state.
        // All others read Disconnected.
        Conference conferenceInCall = getConferenceInCall();
        if (conferenceInCall != null && conferenceInCall.getId().equals(getId())) {
            return getMediaClient().getCallState();
        }else {
            return CallState.Disconnected;
        }
    }

    /**
     * Get user mute status
     *
     * @return Mute status
     */
    public boolean isMuted() {
        return isMute;
    }

    /**
     * Check if moderator of the {@link ConferenceMember} user
     *
     * @param user
     * @return {@code true} if moderator, else {@code false}
     */
    public boolean isModerator(ConferenceMember user) {
        // Only the creator counts as moderator. A null user, null user uuid or null creatorUuid
        // all give false.
        if (user != null && creatorUuid != null && user.getUuid() != null) {
            return user.getUuid().equals(creatorUuid);
        } else {
            return false;
        }
    }

    /**
     * Check if the conference is locked
     *
     * @return {@code true} if locked, else {@code false}
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * The local flag changes at once. The handler broadcasts the change only when connected, so
     * without a socket only this object changes.
     */
    public void lock(boolean isLocked) {
        locked = isLocked;
        if (conferenceEventsHandler != null) {
            if (isLocked) {
                conferenceEventsHandler.conferenceLock();
            } else {
                conferenceEventsHandler.conferenceUnlock();
            }
        }
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * Set conference event listener
     *
     * @param conferenceEventsListener
     */
    public void setConferenceEventsListener(ConferenceEventsListener conferenceEventsListener) {
        this.conferenceEventsListener = conferenceEventsListener;
    }

    /**
     * Set invite event listener
     * @param conferenceInviteEventsListener
     */
    public void setConferenceInviteEventsListener(ConferenceInviteEventsListener conferenceInviteEventsListener) {
        // A no-op before the handler exists, so it must follow call or connectToSocket to take
        // effect.
        if (conferenceEventsHandler != null){
            conferenceEventsHandler.setConferenceInviteEventsListener(conferenceInviteEventsListener);
        }
    }

    /**
     * Check whether audio is routed to the speaker
     *
     * @return Speaker output is on or off
     */
    public boolean isSpeakerOutput() {
        return getMediaClient().isSpeakerOutput();
    }

    /**
     * Route audio to the speaker or not
     *
     * @param isSpeakerOutput
     */
    public void setSpeakerOutput(boolean isSpeakerOutput) {
        getMediaClient().setSpeakerOutput(isSpeakerOutput);
    }

    /**
     * Conference settings
     *
     * @return ConferenceSettings
     */
    public ConferenceSettings getSettings() {
        return settings;
    }


    /**
     * Check waiting moderator
     *
     * @return {@code true} if waiting, else {@code false}
     */
    public boolean isWaitingModerator() {
        // True only when the setting requires a moderator and the connected handler reports none.
        // It is false before any socket connection.
        if (settings != null && conferenceEventsHandler != null){
            return settings.isWaitForModerator() && !conferenceEventsHandler.isModeratorAvailable();
        }else{
            return false;
        }
    }


    /**
     * Requires conferenceEventsHandler to exist. A member counts when it has no meta, no
     * conference id in its meta, or a Connected call status; then one is subtracted if a moderator
     * is present. Example: three such members including the moderator gives 2. The parties > 0
     * guard keeps the result from going negative.
     */
    public int getWaitingModeratorPartiesCount() {
        int parties = 0;

        for (ConferenceMember user : conferenceEventsHandler.getMembers()){
            if (user.getMeta() == null || TextUtils.isEmpty(user.getMeta().getConferenceId()) || user.getMeta().getCallStatus() == InviteCallContact.Status.Connected) {
                parties++;
            }
        }

        if (parties > 0) {
            if (conferenceEventsHandler.isModeratorAvailable()){
                parties--;
            }
        }

        return parties;
    }

    /**
     * Starts recording through the API by conference id. isRecorded is not changed here.
     */
    public void startRecording(WebServiceListener<Record> listener){
        Clique.apiClient().startRecording(id, listener);
    }

    public void stopRecording(WebServiceListener<Record> listener){
        Clique.apiClient().stopRecording(id, listener);
    }

    /**
     * Updated by the media client's network-quality callback and read by isBadNetworkQuality.
     */
    private boolean isBadNetworkQuality = false;

    /**
     * Set by onScreenshareStart and joinScreensharingVideo, and cleared by onScreenshareStop.
     */
    private transient boolean isScreensharingRunnedOnPeer = false;
    private transient ConferenceMember screensharingUser;

    // only test screensharing
    private transient ScreensharingClient screensharingClient;
    /**
     * Starts a screensharing client from fixed configuration values rather than this conference's
     * data, and passes no events handler.
     */
    public void testJoinScreensharingVideo(ScreensharingConfiguration.ProxyRenderer localRender) {
        ScreensharingConfiguration ssConf = new ScreensharingConfiguration();
        ssConf.setConferenceId("645d4c3a-e20b-4f7c-a572-22f6c5d97519");
        ssConf.setDomain("https://sdk-stage.example/");
        ssConf.setUserUuid("e03e3ee6-ddaf-4de7-8905-f00b6f842102");
        ssConf.setUserToken("USER_TOKEN_PLACEHOLDER");
        ssConf.setContext(getContext());
        ssConf.setSsUserUuid("2efba214-a0b9-406b-8de5-89a91e819b94");
        ssConf.setLocalProxyRender(localRender);

        screensharingClient = new ScreensharingClient();
        screensharingClient.initWithConfiguration(ssConf);
        screensharingClient.start();
    }



    /**
     * Needs the member from call or connectToSocket and the sharer from onScreenshareStart. The
     * configuration is built from this conference's id, the API base URL, the member's uuid and
     * token, and the sharer's uuid.
     */
    public void joinScreensharingVideo(ScreensharingConfiguration.ProxyRenderer localRender) {
        if (conferenceMember == null || getScreensharingUser() == null){
            Log.i(Clique.TAG, "Screensharing start failed because callerUser or ssUser is empty");
            return;
        }

        isScreensharingRunnedOnPeer = true;
        ScreensharingConfiguration ssConf = new ScreensharingConfiguration();
        ssConf.setConferenceId(id);
        ssConf.setDomain(Clique.apiClient().getUrl());
        ssConf.setUserUuid(conferenceMember.getUuid());
        ssConf.setUserToken(conferenceMember.getToken());
        ssConf.setContext(getContext());
        ssConf.setSsUserUuid(getScreensharingUser().getUuid());
        ssConf.setLocalProxyRender(localRender);
        // The socket handler is passed along so the screensharing client uses this conference's
        // connection.
        ssConf.setConferenceEventsHandler(conferenceEventsHandler);

        screensharingClient = new ScreensharingClient();
        screensharingClient.initWithConfiguration(ssConf);
        screensharingClient.start();
    }

    /**
     * Nulling the field makes repeated calls no-ops. It runs on call end, on a peer's share stop,
     * and from the app.
     */
    public void leaveScreenSharingVideo() {
        if (screensharingClient != null){
            screensharingClient.stop();
            screensharingClient = null;
        }
    }

    public void invite(String phoneNumber, String name, WebServiceListener<Boolean> listener) {
        // The number is normalized and then given the US country code before it is sent.
        // conferenceMember must already be set, since its uuid identifies the inviter.
        phoneNumber = InviteCallContact.formatPhoneNumber(phoneNumber);
        phoneNumber = InviteCallContact.addUSCode(phoneNumber);

        Clique.apiClient().sendInvites(id, conferenceMember.getUuid(), phoneNumber, name, listener);
    }
}
