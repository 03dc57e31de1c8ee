/*
 * Extends Volley's JsonObjectRequest and changes only two things: the headers that are sent and
 * the error that reaches the error listener. Body, parsing and delivery stay with the parent.
 */
package me.clique.sdk;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON request that carries the token and uuid as headers. A network error carries the
 * server's error body as its message.
 */
public class WebappJsonRequest extends JsonObjectRequest {
    private final String token;
    private final String uuid;

    public WebappJsonRequest(int method, String url, JSONObject jsonRequest, String token, String uuid,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.token = token;
        this.uuid = uuid;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Only the two entries below are sent; a null value leaves its key out rather than sending
        // an empty header.
        Map<String, String> headers = new HashMap<>();
        if (token != null) {
            headers.put("token", token);
        }
        if (uuid != null) {
            headers.put("uuid", uuid);
        }
        return headers;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        NetworkResponse response = volleyError.networkResponse;
        if (response != null && response.data != null) {
            try {
                // The body becomes the message, so callers can match text such as "unauthorized",
                // as ApiTest does; the status code and networkResponse are not kept on the new
                // error.
                return new VolleyError(new String(response.data, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported on Java, so this branch only logs and falls through to
                // the original error.
                e.printStackTrace();
            }
        }
        // With no response or no body, for example on a timeout, the original error passes through
        // unchanged.
        return volleyError;
    }
}
