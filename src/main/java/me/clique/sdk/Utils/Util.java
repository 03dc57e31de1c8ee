package me.clique.sdk.Utils;

public class Util {
    /**
     * The current time in milliseconds since the epoch.
     */
    public static Long getTimestamp() {
        // The long is autoboxed, so the result is never null.
        return System.currentTimeMillis();
    }
}
