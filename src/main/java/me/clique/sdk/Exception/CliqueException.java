/*
 * Checked base exception that SDK errors such as UserException extend; it carries only a message.
 */
package me.clique.sdk.Exception;

public class CliqueException extends Exception {
    public CliqueException(String detailMessage) {
        super(detailMessage);
    }
}
