/*
 * Receives call-status updates as a phone number, possibly null, and the raw status text.
 */
package me.clique.sdk;

public interface ConferenceInviteEventsListener {
    void callStatusChanged(String msisdn, String status);
}
