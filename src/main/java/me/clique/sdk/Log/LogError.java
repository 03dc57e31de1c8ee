package me.clique.sdk.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs an error message and, when present, the exception's text and stack trace.
 */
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
            if(errorObj != null) {
                payload.put("errorObj", errorObj.toString());
                // The stack-trace array is passed to put() directly, without conversion to strings
                // first.
                payload.put("stackTrace", errorObj.getStackTrace());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
