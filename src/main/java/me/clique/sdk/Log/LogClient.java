/*
 * Marks client-side log events and hands the event name straight to LogBase.
 */
package me.clique.sdk.Log;

public class LogClient extends LogBase {

    public LogClient(String event) {
        super(event);
    }
}
