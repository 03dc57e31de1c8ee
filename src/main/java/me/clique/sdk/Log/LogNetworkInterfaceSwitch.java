/*
 * Client log event "network interface switch"; the payload's networkInterface key holds "WiFi"
 * when built with true and "Cellular" otherwise, and a JSON error is only printed.
 */
package me.clique.sdk.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LogNetworkInterfaceSwitch extends LogClient implements IPayloadGenerator {

    boolean isWiFi;
    public LogNetworkInterfaceSwitch(boolean isWiFi) {
        super("network interface switch");
        this.isWiFi = isWiFi;
    }
    @Override
    public void fillPayload(JSONObject payload) {
        String networkType = (isWiFi) ? "WiFi" : "Cellular";
        try {
            payload.put("networkInterface", networkType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
