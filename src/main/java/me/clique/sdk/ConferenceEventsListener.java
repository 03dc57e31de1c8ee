/*
 * Callbacks that ConferenceEventsHandler calls while processing socket events and the
 * online-member fetch. onStopTalking can receive null when the id is not in the member list.
 */
package me.clique.sdk;

public interface ConferenceEventsListener {
    void onAddingMember(ConferenceMember user);
    void onDeletingMember(ConferenceMember user);
    void onStartTalking(ConferenceMember user);
    void onStopTalking(ConferenceMember user);

    void onMutingMember(ConferenceMember user);
    void onUnmutingMember(ConferenceMember user);

    void onConferenceLock();
    void onUnlockConference();

    void onKickingMember(ConferenceMember user);
    void onConferenceCreate();
    void onConferenceDestroy();
    void onCallStatusChanged(ConferenceMember user);

    void onStartRecording();
    void onStopRecording();

    void onScreenshareStart(ConferenceMember user);
    void onScreenshareStop();
}
