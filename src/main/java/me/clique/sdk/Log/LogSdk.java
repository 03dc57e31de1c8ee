package me.clique.sdk.Log;

import android.util.Log;

import me.clique.sdk.Clique;
import me.clique.sdk.Utils.Util;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogSdk extends Clique {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
        addLog(LogBase.LogLevel.debug, tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        addLog(LogBase.LogLevel.info, tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        addLog(LogBase.LogLevel.debug, tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        addLog(LogBase.LogLevel.warn, tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        addLog(LogBase.LogLevel.error, tag, msg);
    }

    /**
     * The exception is neither printed nor stored; only the message is kept.
     */
    public static void e(String tag, String msg, Exception e) {
        Log.e(tag, msg);
        addLog(LogBase.LogLevel.error, tag, msg);
    }

    /**
     * Buffer of entries since the last sendLogs; null means nothing is pending. addLog and sendLogs
     * hold the class lock, so callers on other threads do not race.
     */
    private static JSONArray rawLogs;

    /**
     * Every call also writes to logcat first, so logcat is kept even if the buffer is later
     * dropped.
     */
    private static synchronized void addLog(LogBase.LogLevel level, String tag, String msg) {
        if (rawLogs == null) {
            rawLogs = new JSONArray();
        }
        JSONObject logEntry = new JSONObject();
        try {
            logEntry.putOpt("level", level);
            logEntry.putOpt("tag", tag);
            logEntry.putOpt("msg", msg);
            logEntry.putOpt("timestamp", Util.getTimestamp().toString());

            rawLogs.put(logEntry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing when no log was added since the last send.
     */
    public static synchronized void sendLogs() {
        if (rawLogs != null) {
            // set raw log in message as Log Event
            EventBus.getDefault().post(new LogSdkEvent.Raw(rawLogs));
            // after send it on event bus we reset variable so next log session will be not overwrite
            rawLogs = null;
        }
    }

}
