/*
 * Declares the JSON-RPC protocol versions a client can be set to.
 */
package me.clique.sdk.webrtc;

public class JSONRPCParams
{
	public enum Versions
	{
		VERSION_1,
		VERSION_2;
	}
}
