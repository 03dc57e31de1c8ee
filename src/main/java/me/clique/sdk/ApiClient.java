/*
 * Sends the SDK's HTTP calls to the service and turns the JSON replies into callbacks on a
 * caller's WebServiceListener. Each public method builds a URL from getUrl plus an "api/v2/..."
 * path, optionally builds a JSON body, and passes both to request, which wraps them in a
 * WebappJsonRequest carrying the current auth token and uuid and adds it to the Volley queue.
 * Replies arrive later in Volley listeners: most check that "ok" reads "true" and then decode a
 * named member with the shared Gson, often through handleSuccessResponse. Error paths either pass
 * the VolleyError through or parse its message as JSON to build a UserException.
 */
package me.clique.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.clique.sdk.Exception.UserException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    private UrlProvider urlProvider = new UrlProvider();
    /**
     * Built once in the constructor and shared by every decode and by saveConferenceMember's
     * encode, so the naming policy applies both ways: a Java field displayName maps to the JSON
     * key "display_name".
     */
    private Gson gson;
    protected Context context;
    /**
     * Read by request each time a request is created, so changing it through a setter affects only
     * requests made afterwards.
     */
    private String authToken;
    /**
     * May be null when the two-argument constructor is used; it is still passed to every
     * WebappJsonRequest as it stands.
     */
    private String uuid;


    /**
     * Paths are appended to this base with no separator, as in base + "api/v2/users", so the base
     * must end with one for the URLs to be well formed.
     */
    public String getUrl() {
        return UrlProvider.getUrl();
    }

    /**
     * One Volley queue per ApiClient; every request from this class is added to it and its
     * callbacks are delivered through it.
     */
    private RequestQueue queue;

    /**
     * The queue and Gson are created here, so a client is ready to send requests as soon as it is
     * constructed.
     */
    public ApiClient(Context context, String authToken, String uuid) {
        this.context = context;
        this.authToken = authToken;
        this.uuid = uuid;
        queue = Volley.newRequestQueue(context);

        // InviteCallContact.Status values go through GsonStatusAdapter, and dates use the FULL
        // date and time style for both parts.
        gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(InviteCallContact.Status.class, new GsonStatusAdapter())
                .setDateFormat(DateFormat.FULL, DateFormat.FULL)
                .create();
    }


    /**
     * Leaves uuid null, so requests carry only the auth token until setUuid is called.
     */
    public ApiClient(Context context, String authToken) {
        this(context, authToken, null);
    }

    public RequestQueue getQueue() {
        return queue;
    }

    public Gson getGson() {
        return gson;
    }


    /**
     * Calls the listener only when "ok" reads "true"; any other value produces no callback at all.
     * A missing "ok" or missing objName member throws JSONException and goes to onError. A Gson
     * failure is only printed, so the listener then gets onResponse(null). The return value is
     * always null.
     */
    protected <T extends Clique> T handleSuccessResponse(JSONObject response,
                                                         String objName,
                                                         Class<T> classOfT,
                                                         final WebServiceListener<T> listener) {

        try {
            if ("true".equals(response.getString("ok"))) {
                String js = String.valueOf(response.getJSONObject(objName));
                T obj = null;

                try {
                    obj = getGson().fromJson(js, classOfT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.onResponse(obj);
            }

        } catch (JSONException e) {
            listener.onError(e);
        }

        return null;
    }

    /**
     * Passes the error through unchanged; used by the calls that do no error-message parsing.
     */
    protected <T extends Clique> void handleErrorRequest(Exception e, WebServiceListener<T> listener) {
        listener.onError(e);
    }




    /**
     * POSTs with no body and reports success as onResponse(null), since no Record is decoded from
     * the reply. A reply without "ok", or with "ok" not "true", produces no callback, as a
     * JSONException here is only printed.
     */
    public void startRecording(String conferenceId,
                               final WebServiceListener<Record> listener) {

        final String url = getUrl() +  "api/v2/recording/" + conferenceId + "/start";
        request(Request.Method.POST, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if ("true".equals(response.getString("ok"))) {
                        listener.onResponse(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleErrorRequest(error, listener);
            }
        });

    }

    /**
     * Same flow as startRecording, posting to the ".../stop" path instead of ".../start".
     */
    public void stopRecording(String conferenceId,
                               final WebServiceListener<Record> listener) {

        final String url = getUrl() +  "api/v2/recording/" + conferenceId + "/stop";
        request(Request.Method.POST, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if ("true".equals(response.getString("ok"))) {
                        listener.onResponse(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleErrorRequest(error, listener);
            }
        });

    }

    /**
     * The token and uuid are read at this moment rather than when the client was built. The queued
     * request is returned to the caller.
     */
    protected WebappJsonRequest request(int method,
                                        String url,
                                        JSONObject jsonRequest,
                                        com.android.volley.Response.Listener<JSONObject> listener,
                                        com.android.volley.Response.ErrorListener errorListener) {
        WebappJsonRequest request = new WebappJsonRequest(method, url, jsonRequest, getAuthToken(), getUuid(), listener, errorListener);
        getQueue().add(request);
        return request;
    }

    /**
     * POSTs to the conference's ".../start" path and decodes the "conference" member into a
     * Conference.
     */
    public void getConferenceWithId(String conferenceId, final WebServiceListener<Conference> listener) {
        final String url = getUrl() + "api/v2/conferences/" + conferenceId + "/start";

        request(Request.Method.POST, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleSuccessResponse(response, "conference", Conference.class, listener);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Defaults to the raw VolleyError; it is replaced only when the message parses as
                // JSON with error.code "not_found". For example, a message of
                // {"error":{"code":"not_found"}} becomes a UserException with the localized
                // "conference not found" text.
                Exception e = error;
                try {
                    JSONObject jsonObject = new JSONObject(error.getMessage());
                    String errorCode = jsonObject.getJSONObject("error").getString("code");
                    if ("not_found".equals(errorCode)) {
                        e = new UserException(context.getString(R.string.err_conference_not_found));
                    }
                } catch (Exception e1) {
                    // Any parse failure, including a null or non-JSON message, lands here, so the
                    // original VolleyError is still reported below.
                    e1.printStackTrace();
                }
                listener.onError(e);
            }
        });
    }



    /**
     * Sends no body, so the server decides the new user's fields.
     */
    public void createNewUser(final WebServiceListener<ConferenceMember> listener) {
        createNewUserWithJson(null, listener);
    }

    /**
     * Shared by both createNewUser overloads; the reply's "user" member is decoded into a
     * ConferenceMember.
     */
    private void createNewUserWithJson(JSONObject body, final WebServiceListener<ConferenceMember> listener) {
        final String url = getUrl() + "api/v2/users";
        request(Request.Method.POST, url, body, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleSuccessResponse(response, "user", ConferenceMember.class, listener);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleErrorRequest(error, listener);
            }
        });
    }

    public void createNewUser(String displayName,
                              final WebServiceListener<ConferenceMember> listener) {
        // The body is {"display_name": displayName}; if building it fails, the listener gets the
        // error and no request is sent.
        final JSONObject body = new JSONObject();
        try {
            body.put("display_name", displayName);
        } catch (JSONException e) {
            listener.onError(e);
            return;
        }
        createNewUserWithJson(body, listener);
    }



    public void createConferenceWithModerator(String moderatorUuid,
                                              final WebServiceListener<Conference> listener) {

        // The body is {"creator_uuid": moderatorUuid}; if building it fails, onError is called and
        // nothing is sent.
        final JSONObject body = new JSONObject();
        try {
            body.put("creator_uuid", moderatorUuid);
        } catch (JSONException e) {
            listener.onError(e);
            return;
        }

        final String url = getUrl() + "api/v2/conferences";
        request(Request.Method.POST, url, body, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleSuccessResponse(response, "conference", Conference.class, listener);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Exception e = error;
                try {
                    // Unlike the other not_found handlers, this one checks for a null error or
                    // message before parsing, so the common case skips the exception path.
                    if (error != null && error.getMessage() != null) {
                        JSONObject jsonObject = new JSONObject(error.getMessage());
                        String errorCode = jsonObject.getJSONObject("error").getString("code");
                        if ("not_found".equals(errorCode)) {
                            e = new UserException(context.getString(R.string.err_conference_not_found));
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                listener.onError(e);
            }
        });
    }

    public void getConferenceMemberWithUuid(String uuid,
                                            final WebServiceListener<ConferenceMember> listener) {


        // Uses the uuid parameter for the path, which hides the field; the request headers still
        // carry the field's uuid from request.
        final String url = getUrl() +  "api/v2/users/" + uuid;
        request(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleSuccessResponse(response, "user", ConferenceMember.class, listener);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleErrorRequest(error, listener);
            }
        });

    }

    /**
     * Asks for the node list and reports the "domain_name" of the first entry of "result".
     */
    public void getNode(final WebServiceListener<String> listener) {
        final String url = getUrl() +  "api/v2/nodes/";
        request(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if ("true".equals(response.getString("ok"))) {
                        JSONArray array = response.getJSONArray("result");
                        // An empty "result" array is an error, not a null response; a reply whose
                        // "ok" is not "true" gives no callback.
                        if (array.length() > 0) {
                            JSONObject node = (JSONObject) array.get(0);
                            listener.onResponse(node.getString("domain_name"));
                        } else {
                            listener.onError(new Exception("Node for FS was not found"));
                        }
                    }
                } catch (JSONException e) {
                    listener.onError(e);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        });
    }

    public void saveConferenceMember(ConferenceMember user,
                                     final WebServiceListener<ConferenceMember> listener) {
        // The user is encoded with the shared Gson, so field names go out in snake_case, then
        // re-parsed into a JSONObject for Volley. If that parse fails, the error is only printed
        // and the listener is never called.
        String str = getGson().toJson(user);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // PUTs to the path of the user's own uuid, which may differ from this client's uuid field.
        final String url = getUrl() + "api/v2/users/" + user.getUuid();
        request(Request.Method.PUT, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleSuccessResponse(response, "user", ConferenceMember.class, listener);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Exception e = error;
                try {
                    String errorMsg = null;
                    String errorResponse = error.getMessage();
                    // The message is parsed only if it contains "msg"; the text is read from
                    // error.desc[0].msg. For example, {"error":{"desc":[{"msg":"Name taken"}]}}
                    // yields UserException("Name taken"). An empty or absent msg keeps the
                    // VolleyError.
                    if (errorResponse != null && errorResponse.contains("msg")) {
                        JSONObject jsonObject = new JSONObject(errorResponse);
                        errorMsg = jsonObject.getJSONObject("error").getJSONArray("desc").getJSONObject(0).optString("msg");
                    }
                    if (!TextUtils.isEmpty(errorMsg)) {
                        e = new UserException(errorMsg);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                listener.onError(e);
            }
        });
    }

    /**
     * GETs the conference settings and decodes the "settings" member into
     * ConferenceMemberSettings; a not_found error code is mapped as in getConferenceWithId.
     */
    public void getConferenceSettings(String conferenceId, final WebServiceListener<ConferenceMemberSettings> listener) {

        String url = getUrl() + "api/v2/conferences/" + conferenceId + "/settings";

        request(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleSuccessResponse(response, "settings", ConferenceMemberSettings.class, listener);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Exception e = error;
                try {
                    JSONObject jsonObject = new JSONObject(error.getMessage());
                    String errorCode = jsonObject.getJSONObject("error").getString("code");
                    if ("not_found".equals(errorCode)) {
                        e = new UserException(context.getString(R.string.err_conference_not_found));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                listener.onError(e);
            }
        });

    }

    /**
     * Paging is by top and skip; for example, top=20, skip=40 gives
     * ".../call_history?top=20&skip=40". Results are appended to the caller's list and that same
     * list is returned, so reusing one list across pages accumulates all of them.
     */
    public void getUserCallHistory(String uuid,
                                   int top,
                                   int skip,
                                   final List<CallSummary> callSummaryList,
                                   final WebServiceListener<List<CallSummary>> listener) {

        final String url = String.format("%sapi/v2/users/%s/call_history?top=%s&skip=%s", getUrl(), uuid, top, skip);

        request(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if ("true".equals(response.getString("ok"))) {
                        JSONArray jsHistoryArray = response.getJSONArray("history");
                        for (int i = 0; i < jsHistoryArray.length(); i++) {
                            // getString returns each entry's JSON text, which Gson then decodes;
                            // an entry that fails to decode is printed and skipped, and the rest
                            // are still added.
                            String js = jsHistoryArray.getString(i);
                            CallSummary obj;
                            try {
                                obj = getGson().fromJson(js, CallSummary.class);
                                callSummaryList.add(obj);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        listener.onResponse(callSummaryList);
                    }
                } catch (JSONException e) {
                    listener.onError(e);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Exception e = error;
                try {
                    JSONObject jsonObject = new JSONObject(error.getMessage());
                    String errorCode = jsonObject.getJSONObject("error").getString("code");
                    // A not_found code is reported with the conference-not-found text, the same as
                    // the conference calls.
                    if ("not_found".equals(errorCode)) {
                        e = new UserException(context.getString(R.string.err_conference_not_found));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                listener.onError(e);
            }
        });
    }

    public void sendInvites(String conferenceId,
                         String uuid,
                         String phoneNumber,
                         String name,
                         final WebServiceListener<Boolean> listener) {

        final String url = getUrl() + "api/v2/invites/" + conferenceId + "/send";
        // Builds {"invited_by_uuid": uuid, "call": {"contacts": [{"contact": phoneNumber, "name":
        // name}]}}, a single contact wrapped in the array the server expects.
        JSONObject body = new JSONObject();
        try {
            body.put("invited_by_uuid", uuid);

            JSONObject contact = new JSONObject();
            contact.put("contact", phoneNumber);
            contact.put("name", name);

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(contact);

            JSONObject call = new JSONObject();
            call.put("contacts", jsonArray);

            body.put("call", call);

            Log.v(Clique.TAG, "sendInvites " + body.toString());

        } catch (JSONException e) {
            listener.onError(e);
            return;
        }

        request(Request.Method.POST, url, body, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Unlike most calls here, a reply whose "ok" is not "true" is reported as
                    // onResponse(false) rather than ignored.
                    if ("true".equals(response.getString("ok"))) {
                        listener.onResponse(true);
                    } else {
                        listener.onResponse(false);
                    }
                } catch (JSONException e) {
                    listener.onError(e);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        });
    }

    public void getInitialCallInvites(String conferenceId, String uuid, final WebServiceListener<List<InviteCallContact>> listener) {

        String url = String.format("%sapi/v2/invites/%s/initial-data", getUrl(), conferenceId);

        // The uuid goes in a JSON body even though the method is GET; if building it fails,
        // onError is called and nothing is sent.
        JSONObject body = new JSONObject();
        try {
            body.put("user_uuid", uuid);
        } catch (JSONException e) {
            listener.onError(e);
            return;
        }

        request(Request.Method.GET, url, body, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if ("true".equals(response.getString("ok"))) {
                        List<InviteCallContact> list = new ArrayList<>();
                        // "invites" is an object keyed by some id, not an array, so its keys are
                        // walked and each value becomes one contact.
                        JSONObject jsonObject = response.getJSONObject("invites");
                        Log.v(Clique.TAG, "invites/initial-data " + jsonObject.toString());
                        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            JSONObject invite = jsonObject.getJSONObject(key);

                            // Gson fills the general fields, then number and status are set
                            // explicitly from "contact" and "status". If either is missing, the
                            // JSONException discards the whole list and goes to onError.
                            InviteCallContact inviteCallContact = getGson().fromJson(String.valueOf(invite), InviteCallContact.class);
                            inviteCallContact.setNumber(invite.getString("contact"));
                            inviteCallContact.setStatusString(invite.getString("status"));
                            list.add(inviteCallContact);
                        }
                        listener.onResponse(list);

                    } else {
                        // A reply whose "ok" is not "true" is reported as an error here, not
                        // ignored.
                        listener.onError(new Exception("Service initial-data is not available"));
                    }
                } catch (JSONException e) {
                    listener.onError(e);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Exception e = error;
                try {
                    JSONObject jsonObject = new JSONObject(error.getMessage());
                    String errorCode = jsonObject.getJSONObject("error").getString("code");
                    if ("not_found".equals(errorCode)) {
                        e = new UserException(context.getString(R.string.err_conference_not_found));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                listener.onError(e);
            }
        });

    }

    public void getUsersOnline(String conferenceId, final WebServiceListener<List<ConferenceMember>> listener) {

        final String url = getUrl() +  "api/v2/conferences/" + conferenceId + "/user-list-hash";
        request(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // "result" is an object keyed per user; each value is decoded into a
                // ConferenceMember.
                List<ConferenceMember> users = new ArrayList<>();
                try {
                    if ("true".equals(response.getString("ok"))) {
                        JSONObject jsonUser = response.getJSONObject("result");
                        for (Iterator iter = jsonUser.keys(); iter.hasNext(); ) {
                            String key = (String) iter.next();
                            JSONObject userJS = jsonUser.getJSONObject(key);
                            ConferenceMember user = getGson().fromJson(String.valueOf(userJS), ConferenceMember.class);
                            users.add(user);
                        }
                        listener.onResponse(users);
                    }
                } catch (JSONException e) {
                    // JSON errors here, and Volley errors below, are only printed, so the listener
                    // is never called on failure or when "ok" is not "true".
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

    }


    /**
     * Sends a batch of log entries; onResponse(true) when the server accepts them.
     */
    public void logging(JSONArray logs, final WebServiceListener<Boolean> listener) {
        final String url = getUrl() + "api/v2/logs";
        JSONObject body = new JSONObject();
        try {
            body.put("logs", logs);
        } catch (JSONException e) {
            listener.onError(e);
            return;
        }

        request(Request.Method.POST, url, body, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optString yields an empty string when "ok" is absent, so a reply without it
                // reports false instead of an error.
                listener.onResponse("true".equals(response.optString("ok")));
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        });
    }

    public String getAuthToken() {
        return authToken;
    }

    /**
     * Only requests created after this call carry the new token, because request reads it each
     * time.
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
