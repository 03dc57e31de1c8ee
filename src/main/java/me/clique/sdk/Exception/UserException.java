package me.clique.sdk.Exception;

//Thrown when user tries to do something first the SDK is not ready, like start a
//conference.
public class UserException extends CliqueException{
    /**
     * Passes the message through to CliqueException.
     */
    public UserException(String detailMessage) {
        super(detailMessage);
    }
}
