/*
 * Shared constants: intent action strings for starting and stopping the SDK's foreground service,
 * and the notification id for that service.
 */
package me.clique.sdk;

public class Constants {
    public interface ACTION {
        String STARTFOREGROUND_ACTION = "clique.sdk.foregroundservice.action.startforeground";
        String STOPFOREGROUND_ACTION = "clique.sdk.foregroundservice.action.stopforeground";
    }

    public interface NOTIFICATION_ID {
        int FOREGROUND_SERVICE = 101;
    }
}
