/*
 * A LogBase entry for a named event, always at info level.
 */
package me.clique.sdk.Log;

public class LogBroadcastEvent extends LogBase{
	public LogBroadcastEvent(String event) {
		super(event, null);
	}

}
