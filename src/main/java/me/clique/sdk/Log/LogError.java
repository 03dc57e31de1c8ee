/*
 * Client "error" log event whose payload carries the message and, when an exception is given, its
 * toString text and stack trace.
 */
package me.clique.sdk.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogError extends LogClient implements IPayloadGenerator {

    String errorMsg;
    Exception errorObj;

    public LogError(String errorMsg, Exception errorObj) {
        super("error");
        this.errorMsg = errorMsg;
        this.errorObj = errorObj;
    }

    @Override
    public void fillPayload(JSONObject payload) {
        try {
            payload.put("errorMsg", errorMsg);
            // With a null exception only errorMsg is written, so the payload has no errorObj or
            // stackTrace keys.
            if(errorObj != null) {
                payload.put("errorObj", errorObj.toString());
                // Each stack-trace element goes into the array as its text.
                payload.put("stackTrace", new JSONArray(errorObj.getStackTrace()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
