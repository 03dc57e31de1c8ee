/*
 * Log events sent by the SDK. Each constructor tags the header with the client endpoint, a user
 * agent built from the build version and the http.agent property, and the device id. It also
 * copies details of the current call from the media client. Subclasses add an event name and
 * payload for call success, call failure and a batch of raw log lines.
 */
package me.clique.sdk.Log;

import android.provider.Settings;

import me.clique.sdk.BuildConfig;
import me.clique.sdk.Clique;
import me.clique.sdk.Conference;
import me.clique.sdk.webrtc.MediaClient;

import org.json.JSONArray;
import org.json.JSONException;

public class LogSdkEvent extends LogBase {
    static final String versionCode = String.valueOf(BuildConfig.VERSION_CODE);
    static final String versionName = BuildConfig.VERSION_NAME;
    static final String UA = System.getProperty("http.agent");
    /**
     * Shared by all instances: read from the Android ID the first time a context is available, and
     * null until then.
     */
    static String DEVICE_ID = null;

    public LogSdkEvent(String event, LogLevel level) {
        super(event, level);
        String UAString = String.format("AndroidSDK %s build %s %s", versionName, versionCode, UA);
        try {
            header.put("endpoint", "core.android");
            header.put("userAgent", UAString);
            header.put("source", "client");
            fillInfoFromMediaClient();
            fillDeviceId();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fillDeviceId() throws JSONException {
        if (DEVICE_ID == null) {
            // Without a context the lookup is skipped and tried again by the next event, and
            // putOpt then leaves deviceId out because it ignores a null value.
            if (Clique.getContext() != null) {
                DEVICE_ID = Settings.Secure.getString(Clique
                        .getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        header.putOpt("deviceId", DEVICE_ID);
    }

    private void fillInfoFromMediaClient() throws JSONException {
        MediaClient mediaClient = Conference.getMediaClient().getMediaClientInCall();
        if (mediaClient != null) {
            payload.putOpt("connectionType", mediaClient.getConnectionType()
                    .toString().toLowerCase());
            // A conference call records the conference id only when the conference object exists,
            // and a dial call records the number instead.
            if (mediaClient.getConnectionType() == MediaClient.ConnectionType.Conference &&
                    mediaClient.getConference() != null) {
                payload.putOpt("conference", mediaClient.getConference().getId());
            } else if (mediaClient.getConnectionType() == MediaClient.ConnectionType.Dial) {
                payload.putOpt("callNumber", mediaClient.getCallNumber());
            }
            header.putOpt("userUuid", mediaClient.getUuid());
        }
    }

    public static class CallSuccess extends LogSdkEvent {
        public CallSuccess() {
            super("call success", null);
        }
    }

    public static class CallFailed extends LogSdkEvent {
        public CallFailed(String errorMsg) {
            super("call failed", null);
            try {
                payload.putOpt("errorMessage", errorMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the array of buffered lines under payload "logs", and LoggerSender sends its whole
     * queue as soon as it receives this event.
     */
    public static class Raw extends LogSdkEvent {
        public Raw(JSONArray logs) {
            super("raw log", null);
            try {
                payload.put("logs", logs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
