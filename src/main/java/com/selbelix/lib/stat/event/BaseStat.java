package com.selbelix.lib.stat.event;

import android.util.Log;

import java.util.Map;

/**
 * Event statistics. The analytics service is not rebuilt, so each event goes to the log.
 */
public class BaseStat {
    private static final String TAG = "BaseStat";

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, "event " + event + (params == null ? "" : " " + params));
    }

    public static void logEventResult(String event, Map<String, String> params) {
        Log.i(TAG, "result " + event + (params == null ? "" : " " + params));
    }
}
