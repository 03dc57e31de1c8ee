package me.clique.sdk;

/**
 * This enum represent a current state of conference call.
 */
public enum CallState {
    /**
     * Moves through Connecting, Active, Disconnecting and Disconnected during a call.
     */
    Active, Disconnected, Connecting, Disconnecting
}
