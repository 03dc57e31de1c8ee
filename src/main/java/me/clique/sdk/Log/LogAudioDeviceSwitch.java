/*
 * Client log event "audio device switch" that puts the device name given to the constructor under
 * the key audioDevice; a JSON error is only printed.
 */
package me.clique.sdk.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LogAudioDeviceSwitch extends LogClient implements IPayloadGenerator {

    String audioDevice;
    public LogAudioDeviceSwitch(String audioDevice) {
        super("audio device switch");
        this.audioDevice = audioDevice;
    }
    @Override
    public void fillPayload(JSONObject payload) {
        try {
            payload.put("audioDevice", audioDevice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
