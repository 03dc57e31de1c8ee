package me.clique.sdk.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON-RPC requests and replies and hands them to the transport of the subclass.
 */
public abstract class JSONRPCClient
{
	protected JSONRPCParams.Versions version;
	/**
	 * Ids start at 1 and are unique per client, even when requests are sent from several threads.
	 */
	private final AtomicInteger lastId = new AtomicInteger();

	/**
	 * Sends a request under a fresh id.
	 */
	public void doRequest(String method, JSONObject params) throws JSONRPCException, JSONException
	{
		JSONObject request = new JSONObject();
		request.put("method", method);
		request.put("params", params);
		request.put("id", lastId.incrementAndGet());
		send(request);
	}

	/**
	 * Sends a reply to the server's request with that request's id.
	 */
	public void doRawRequest(String method, String id, JSONObject request) throws JSONRPCException, JSONException
	{
		// The caller's object is changed in place. The id goes out as the given string, and no
		// method member is added.
		request.put("id", id);
		send(request);
	}

	private void send(JSONObject request) throws JSONRPCException, JSONException
	{
		// Only VERSION_2 adds the jsonrpc member. A null version sends the request without it.
		if (version == JSONRPCParams.Versions.VERSION_2) {
			request.put("jsonrpc", "2.0");
		}
		doJSONRequest(request);
	}

	public abstract void doJSONRequest(JSONObject request) throws JSONRPCException;

	public abstract void close();
}
