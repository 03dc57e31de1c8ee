/*
 * Builds one JSON log entry per event object. The constructor writes the event name and level into
 * a header object, and subclasses add fields to header and payload. generateLogEntry then joins
 * header and payload with a timestamp.
 */
package me.clique.sdk.Log;

import me.clique.sdk.Utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class LogBase {
	public enum LogLevel {
		debug,info,warn,error
	};
	protected LogLevel level = LogLevel.info;
	public LogLevel getLevel() {
		return level;
	}
	private String eventName;
	public String getEventName() {
		return eventName;
	}
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public boolean isAddConference() {
		return isAddConference;
	}

	private boolean isAddConference=true;
	public LogBase(String event,LogLevel level){
		header = new JSONObject();
		payload = new JSONObject();
		try {
			header.putOpt("event", event);
			// A null level is stored as info, so the header always carries a level.
			header.putOpt("level", level==null ? LogLevel.info : level );
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public LogBase(String event){
		this(event, null);
	}
	protected JSONObject header;
	protected JSONObject payload;
	public JSONObject generateLogEntry(){
		JSONObject logEntry = new JSONObject();
		try {
			logEntry.put("timestamp", Util.getTimestamp());
			logEntry.put("payload",payload);
			logEntry.put("header",header);
			// A name set through setEventName replaces the event given to the constructor, and is
			// written into the same header on every call.
			if (eventName != null) {
				header.put("event", eventName);
			}
			if (this instanceof IPayloadGenerator) {
				((IPayloadGenerator) this).fillPayload(payload);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return logEntry;
	}
}
