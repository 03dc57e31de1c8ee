/*
 * Client log event "network quality switch"; its payload puts the constant "Bad" under a key equal
 * to the event name, and no measured quality is used.
 */
package me.clique.sdk.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LogNetworkQualitySwitch extends LogClient implements IPayloadGenerator {

    public LogNetworkQualitySwitch() {
        super("network quality switch");
    }
    @Override
    public void fillPayload(JSONObject payload) {
        try {
            //TODO hardcoded
            payload.put("network quality switch", "Bad");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
