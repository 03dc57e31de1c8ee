/*
 * Checked error thrown by JSONRPCClient's transport, carrying only a message.
 */
package me.clique.sdk.webrtc;

public class JSONRPCException extends Exception {
    public JSONRPCException(String message) {
        super(message);
    }
}
