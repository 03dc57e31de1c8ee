/*
 * Implemented by log events that add their own fields to a given JSON payload.
 */
package me.clique.sdk.Log;

import org.json.JSONObject;

public interface IPayloadGenerator {
    public void fillPayload(JSONObject payload);
}
