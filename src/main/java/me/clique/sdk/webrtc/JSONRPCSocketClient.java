/*
 * Sends JSON-RPC requests over a WebSocket. create builds the client, which starts connecting at
 * once, and sets its protocol version. Each request is turned into text, logged and sent, and
 * replies reach the listener given at creation.
 */
package me.clique.sdk.webrtc;

import android.util.Log;

import org.json.JSONObject;

public class JSONRPCSocketClient extends JSONRPCClient
{
	WebSocketClient ws;

	private JSONRPCSocketClient(String host, WebSocketClient.MessageListener listener)
	{
		ws = new WebSocketClient(listener, host);
		ws.connect();
	}

	public static JSONRPCClient create(String uri, JSONRPCParams.Versions version, final WebSocketClient.MessageListener listener)
	{
		final JSONRPCClient client = new JSONRPCSocketClient(uri, listener);
		client.version = version;
		return client;
	}

	@Override
	public void doJSONRequest(JSONObject jsonRequest)
	{
		String request = jsonRequest.toString();
		Log.i(JSONRPCSocketClient.class.toString(), request);
		ws.send(request);
	}

	@Override
	public void close()
	{
		ws.close();
	}
}
