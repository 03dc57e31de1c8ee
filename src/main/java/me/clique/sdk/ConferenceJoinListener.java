/*
 * Package-private callback that reports completion or an error for a conference join.
 */
package me.clique.sdk;

interface ConferenceJoinListener {
    void onJoinCompleted();

    void onError(Exception e);
}
