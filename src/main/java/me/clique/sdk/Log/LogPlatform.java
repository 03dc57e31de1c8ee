/*
 * Marks platform-side log events and hands the event name straight to LogBase.
 */
package me.clique.sdk.Log;

public class LogPlatform extends LogBase {

    public LogPlatform(String event) {
        super(event);
    }
}
