/*
 * Platform log event, named by the caller, whose payload holds the conference's settings as JSON
 * text and, when present, its formatted phone number.
 */
package me.clique.sdk.Log;

import android.text.TextUtils;

import com.google.gson.Gson;

import me.clique.sdk.Conference;
import me.clique.sdk.ConferenceSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class LogStartDestroyConference extends LogPlatform implements IPayloadGenerator {

    Conference conference;

    public LogStartDestroyConference(String event, Conference conference) {
        super(event);
        this.conference = conference;
    }
    @Override
    public void fillPayload(JSONObject payload) {
        try {
            // The conference must be non-null, since its settings are read first.
            ConferenceSettings conferenceSettings = conference.getSettings();
            // send the conference settings serialized as JSON
            Gson gson = new Gson();
            String settingsString = gson.toJson(conferenceSettings);
            // The settings go in as one string value, not a nested JSON object, so readers must
            // parse them again.
            payload.put("conferenceSettings", settingsString);

            String phoneNumber = conference.getFormattedPhoneNumber();
            // Null or empty numbers are left out instead of being written as empty values.
            if (!TextUtils.isEmpty(phoneNumber)) {
                payload.put("conferencePhoneNumber", phoneNumber);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
