/*
 * Sends named analytics events through BaseStat.logEvent, each with a small map of string values.
 * The track and report methods fix an event name and its value names, and turn numbers and
 * booleans into strings. They pass these as alternating name and value pairs to send, which builds
 * the map. The event name prefixes group them: app_ for registration, pings, updates and screens,
 * vpn_ for connecting and traffic, ad_ for ads.
 */
package com.veltazo.secure.app;

import android.content.Context;

import com.selbelix.lib.stat.event.BaseStat;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's usage events: each method names an event, adds its values and hands it to BaseStat.
 */
public class AppEventTracker {

    /**
     * The public entry for events built elsewhere; the event name and params go to BaseStat as
     * given.
     */
    public static void logEvent(Context context, String event, Map<String, String> params) {
        BaseStat.logEvent(event, params);
    }

    /**
     * Gives the exception's simple class name and message, e.g. "IOException: timeout"; a null
     * message yields "IOException: null" through string concatenation.
     */
    public static String describeError(Throwable e) {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    // --- registration, server list, update ---

    public static void trackActivateStart(Context context) {
        send(context, "app_1_activate_start");
    }

    public static void trackActivateSuccess(Context context) {
        send(context, "app_1_activate_succ");
    }

    /**
     * Both values are sent as strings, so a code of 500 goes out as "500".
     */
    public static void trackActivateFail(Context context, int code, String error) {
        send(context, "app_1_activate_fail", "code", String.valueOf(code), "error", error);
    }

    public static void trackPingStart(Context context) {
        send(context, "app_2_ping_start");
    }

    public static void trackPingSuccess(Context context) {
        send(context, "app_2_ping_succ");
    }

    public static void trackPingFail(Context context) {
        send(context, "app_2_ping_fail");
    }

    public static void trackFallbackPingFail(Context context) {
        send(context, "app_2_ping_fallback_fail");
    }

    /**
     * The share of pinged servers that answered, in percent.
     */
    public static void trackPingRate(Context context, int rate) {
        send(context, "app_2_ping_rate", "rate", String.valueOf(rate));
    }

    /**
     * The outcome is sent as "succ" or "fail" rather than as a boolean string.
     */
    public static void trackCheckUpdate(Context context, boolean success) {
        send(context, "app_1_check_update", "result", success ? "succ" : "fail");
    }

    // --- screens ---

    public static void trackAppOpen(Context context) {
        send(context, "app_0_open");
    }

    public static void trackVpnSettingClick(Context context) {
        send(context, "app_0_vpn_setting_click");
    }

    public static void trackRateDialogShow(Context context, int type) {
        send(context, "app_3_rate_show", "type", String.valueOf(type));
    }

    /**
     * stars goes under the key "operate" and type under "type".
     */
    public static void trackRateClick(Context context, int stars, int type) {
        send(context, "app_3_rate_click", "operate", String.valueOf(stars), "type", String.valueOf(type));
    }

    // --- connect ---

    public static void trackStartConnect(Context context, boolean pingTest) {
        // Booleans become "true" or "false" through String.valueOf.
        send(context, "vpn_1_connect_start", "ping_test", String.valueOf(pingTest));
    }

    /**
     * The connect that just came up: how long it took, how many servers failed before it and
     * whether it went the ping-test way.
     */
    public static void trackDisconnect(Context context, long duration, int attempts, boolean pingTest) {
        // Logged under vpn_1_connect_info, with all three values as strings.
        send(context, "vpn_1_connect_info", "duration", String.valueOf(duration),
                "attempts", String.valueOf(attempts), "ping_test", String.valueOf(pingTest));
    }

    public static void reportConnectResult(Context context, boolean success) {
        send(context, "vpn_1_connect_result", "result", success ? "succ" : "fail");
    }

    public static void trackConnectTimeout(Context context, boolean retry) {
        send(context, "vpn_1_connect_timeout", "retry", String.valueOf(retry));
    }

    public static void trackFastFail(Context context, int count) {
        send(context, "vpn_1_fast_fail", "count", String.valueOf(count));
    }

    public static void trackSlowFail(Context context, int count) {
        send(context, "vpn_1_slow_fail", "count", String.valueOf(count));
    }

    public static void trackPendingCount(Context context, int count) {
        send(context, "vpn_1_pending", "count", String.valueOf(count));
    }

    /**
     * Traffic of a session the person ended: seconds connected and bytes moved.
     */
    public static void trackConnectFlow(Context context, int seconds, long bytes) {
        // Same value names as trackRealFlow but a different event, so the two sets of figures stay
        // apart in the stats.
        send(context, "vpn_3_connect_flow", "seconds", String.valueOf(seconds), "bytes", String.valueOf(bytes));
    }

    public static void trackRealFlow(Context context, int seconds, long bytes) {
        send(context, "vpn_3_real_flow", "seconds", String.valueOf(seconds), "bytes", String.valueOf(bytes));
    }

    // --- ads ---

    public static void logShown(Context context, String place) {
        // place names where an ad was due; trackAdNotShown below uses the same key.
        send(context, "ad_1_shown", "place", place);
    }

    public static void trackAdNotShown(Context context, String place) {
        send(context, "ad_1_not_shown", "place", place);
    }

    /**
     * keyValues alternate: name, value, name, value...
     */
    private static void send(Context context, String event, String... keyValues) {
        // HashMap keeps no order, and a name given twice keeps its last value.
        Map<String, String> params = new HashMap<>();
        // The i + 1 < length test drops a trailing unpaired name, so ("a", "1", "b") gives {a=1};
        // no values at all give an empty map.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        logEvent(context, event, params);
    }
}
