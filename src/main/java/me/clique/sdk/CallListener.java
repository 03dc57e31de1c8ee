/*
 * Callbacks a call runs through: start, connection, end, timeouts, moderator waiting, watch mode,
 * network quality and errors.
 */
package me.clique.sdk;

public interface CallListener {
    void onCallStarting();

    void onCallEnd();
    void onTimedOutPerformingConnection();

    void onCallEstablished();

    void onError(Exception exception);
    void onWaitModeratorBegin();
    void onWaitModeratorEnd();

    void onWatchMode();

    void onNetworkQualityChanged(boolean good);
}
