/*
 * Wraps one private SharedPreferences file in static getters and setters; most open it through
 * prefs and write with apply, so a setter returns before its value reaches disk. Besides plain
 * flags and timestamps, it keeps derived records. saveConnectedServer and saveConnectFailed update
 * a ConnectInfo stored as a string, which getConnectInfo reads back and the guide and success
 * checks use. The device id is made once and reused. getHeaders combines that id, the token from
 * the stored registration answer or the kept token, and the app's package and version. getCountry
 * reads the isp_info file the look-up writes and falls back to the device locale.
 */
package com.veltazo.secure.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.DateUtil;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.secure.model.ConnectInfo;
import com.veltazo.secure.net.response.RegisterDeviceResponse;
import com.veltazo.secure.vpn.model.VpnServer;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The app's stored settings and records (SharedPreferences "app_prefs"): switches, the device's
 * registration and identity, the request headers and country sent about it, the cached server
 * list, connect records, the first-connect guides and the times of the last checks.
 */
public class AppPrefs {
    static final String PREFS_NAME = "app_prefs";

    private static final String KEY_AD_ENABLED = "ad_enabled";
    private static final String KEY_LIMITER_ENABLED = "limiter_enabled";
    private static final String KEY_REGISTER_RESPONSE = "register_response";
    private static final String KEY_APP_LIST_VISITED = "app_list_visited";
    private static final String KEY_SERVER_LIST_VISITED = "server_list_visited";
    private static final String KEY_CONNECTED_SERVER = "connected_server";
    private static final String KEY_CONNECTED_SERVER_TIME = "connected_server_time";
    private static final String KEY_CONNECT_INFO = "connect_info";
    private static final String KEY_CONNECT_START_TIME = "connect_start_time";
    private static final String KEY_STATS_DISABLED = "stats_disabled";
    private static final String KEY_UPDATE_CLOSED = "update_closed";
    private static final String KEY_PING_TEST_DISABLED = "ping_test_disabled";
    private static final String KEY_UPDATE_CHECK_TIME = "update_check_time";
    private static final String KEY_INVITE_SHOWN_TIME = "invite_shown_time";
    private static final String KEY_LIMIT_REACHED_TIME = "limit_reached_time";
    private static final String KEY_RESPONSE_CODE = "response_code";
    private static final String KEY_PING_SUCCESS_TIME = "ping_success_time";
    private static final String KEY_SERVER_LIST_EXPIRED = "server_list_expired";
    private static final String KEY_SERVER_FETCH_TIME = "server_fetch_time";
    private static final String KEY_DOMAIN_BLACK_LIST = "domain_black_list";
    private static final String KEY_GDPR_ACCEPTED = "gdpr_accepted";
    /**
     * A prefix: isFirstTime appends the caller's key, so each key gets its own entry.
     */
    private static final String KEY_FIRST_TIME = "first_time_";
    private static final String KEY_EXCLUDED_APPS = "excluded_apps";
    private static final String KEY_BACKGROUND = "background";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_SERVER_LIST = "server_list";
    private static final String KEY_OLD_SYSTEM_TIP = "old_system_tip_enabled";

    /**
     * Each call asks the context for the file by name; MODE_PRIVATE keeps it to this app.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True until something stores false; the limiter switch has the same default.
     */
    public static boolean isAdEnabled(Context context) {
        return prefs(context).getBoolean(KEY_AD_ENABLED, true);
    }

    public static boolean isLimiterEnabled(Context context) {
        return prefs(context).getBoolean(KEY_LIMITER_ENABLED, true);
    }

    public static RegisterDeviceResponse getRegisterResponse(Context context) {
        // The raw JSON is kept, and each read parses it again; a stored answer without a token
        // reads as null.
        return parseRegisterResponse(prefs(context).getString(KEY_REGISTER_RESPONSE, null));
    }

    public static void saveRegisterResponse(Context context, String json) {
        // Stored as given, without parsing; getRegisterResponse filters out answers that lack a
        // token.
        prefs(context).edit().putString(KEY_REGISTER_RESPONSE, json).apply();
    }

    public static void setAppListVisited(Context context, boolean visited) {
        prefs(context).edit().putBoolean(KEY_APP_LIST_VISITED, visited).apply();
    }

    public static boolean isAppListVisited(Context context) {
        return prefs(context).getBoolean(KEY_APP_LIST_VISITED, false);
    }

    public static void setServerListVisited(Context context, boolean visited) {
        prefs(context).edit().putBoolean(KEY_SERVER_LIST_VISITED, visited).apply();
    }

    public static boolean isServerListVisited(Context context) {
        return prefs(context).getBoolean(KEY_SERVER_LIST_VISITED, false);
    }

    /**
     * Keeps the server and the time; when countConnect, the connect also counts as a success in
     * ConnectInfo.
     */
    public static void saveConnectedServer(Context context, VpnServer server, long time, boolean countConnect) {
        // Null when the server or its inner server is missing. Putting null through the editor
        // removes the stored server entry.
        String ip = ipOf(server);
        // One editor and one apply, so the server, its time and the connect record are written
        // together.
        SharedPreferences.Editor editor = prefs(context).edit()
                .putString(KEY_CONNECTED_SERVER, ip)
                .putLong(KEY_CONNECTED_SERVER_TIME, time);
        if (countConnect) {
            // Example: a record with conn_succ_time 2 and status FAIL becomes 3 with STATUS_SUCC,
            // dated with the given time rather than the clock.
            ConnectInfo info = getConnectInfo(context);
            info.conn_succ_time += 1;
            info.conn_status = ConnectInfo.STATUS_SUCC;
            info.conn_date = time;
            info.server = ip;
            editor.putString(KEY_CONNECT_INFO, info.toString());
        }
        editor.apply();
    }

    public static void saveConnectFailed(Context context, VpnServer server) {
        // Dated with the current clock; the success count is kept and only the failure count
        // grows.
        ConnectInfo info = getConnectInfo(context);
        info.conn_fail_time += 1;
        info.conn_status = ConnectInfo.STATUS_FAIL;
        info.conn_date = System.currentTimeMillis();
        info.server = ipOf(server);
        prefs(context).edit().putString(KEY_CONNECT_INFO, info.toString()).apply();
    }

    public static ConnectInfo getConnectInfo(Context context) {
        String json = prefs(context).getString(KEY_CONNECT_INFO, null);
        // A missing record, or one that toModel turns into null, yields a fresh ConnectInfo, so
        // this never returns null.
        ConnectInfo info = json == null ? null : ConnectInfo.toModel(json);
        return info == null ? new ConnectInfo() : info;
    }

    /**
     * 0 while connecting, the time the connection came up once connected, -1 after a disconnect.
     */
    public static long getConnectStartTime(Context context) {
        // -1 is also the answer when nothing was ever stored.
        return prefs(context).getLong(KEY_CONNECT_START_TIME, -1L);
    }

    public static void setConnectStartTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_CONNECT_START_TIME, time).apply();
    }

    public static boolean isStatsDisabled(Context context) {
        return prefs(context).getBoolean(KEY_STATS_DISABLED, false);
    }

    public static void setStatsDisabled(Context context, boolean disabled) {
        prefs(context).edit().putBoolean(KEY_STATS_DISABLED, disabled).apply();
    }

    public static boolean isUpdateClosed(Context context) {
        return prefs(context).getBoolean(KEY_UPDATE_CLOSED, false);
    }

    public static void setUpdateClosed(Context context, boolean closed) {
        prefs(context).edit().putBoolean(KEY_UPDATE_CLOSED, closed).apply();
    }

    public static boolean isPingTestDisabled(Context context) {
        return prefs(context).getBoolean(KEY_PING_TEST_DISABLED, false);
    }

    public static void setPingTestDisabled(Context context, boolean disabled) {
        prefs(context).edit().putBoolean(KEY_PING_TEST_DISABLED, disabled).apply();
    }

    public static void onUpdateChecked(Context context) {
        prefs(context).edit().putLong(KEY_UPDATE_CHECK_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * True when the last update check is less than 24 hours old.
     */
    public static boolean isUpdateChecked(Context context) {
        // A stored 0, meaning never checked, makes this false before the date comparison runs.
        long time = prefs(context).getLong(KEY_UPDATE_CHECK_TIME, 0L);
        return time > 0 && !DateUtil.lastTimeIsBeforeNow(time, 24, 0);
    }

    public static void recordInviteShown(Context context) {
        prefs(context).edit().putLong(KEY_INVITE_SHOWN_TIME, System.currentTimeMillis()).apply();
    }

    public static long getInviteShownTime(Context context) {
        return prefs(context).getLong(KEY_INVITE_SHOWN_TIME, 0L);
    }

    public static void recordLimitReached(Context context) {
        prefs(context).edit().putLong(KEY_LIMIT_REACHED_TIME, System.currentTimeMillis()).apply();
    }

    public static long getLimitReachedTime(Context context) {
        return prefs(context).getLong(KEY_LIMIT_REACHED_TIME, 0L);
    }

    /**
     * The HTTP status of the last activation (200, or 400 when the API refused the device).
     */
    public static void setActivateCode(Context context, int code) {
        prefs(context).edit().putInt(KEY_RESPONSE_CODE, code).apply();
    }

    public static int getActivateCode(Context context) {
        // 0 when no activation result has been stored.
        return prefs(context).getInt(KEY_RESPONSE_CODE, 0);
    }

    public static void savePingSuccessTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_PING_SUCCESS_TIME, time).apply();
    }

    public static long getPingSuccessTime(Context context) {
        return prefs(context).getLong(KEY_PING_SUCCESS_TIME, 0L);
    }

    public static void setServerListExpired(Context context, boolean expired) {
        prefs(context).edit().putBoolean(KEY_SERVER_LIST_EXPIRED, expired).apply();
    }

    public static void markServerListUpdated(Context context) {
        // Read back by getServerFetchTime.
        prefs(context).edit().putLong(KEY_SERVER_FETCH_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * 0 when the list was never fetched.
     */
    public static long getServerFetchTime(Context context) {
        return prefs(context).getLong(KEY_SERVER_FETCH_TIME, 0L);
    }

    public static Set<String> getDomainBlackList(Context context) {
        // Null, not an empty set, when no list was stored. Otherwise a copy, since the set
        // SharedPreferences returns must not be changed.
        Set<String> domains = prefs(context).getStringSet(KEY_DOMAIN_BLACK_LIST, null);
        return domains == null ? null : new HashSet<>(domains);
    }

    public static boolean isGdprAccepted(Context context) {
        return prefs(context).getBoolean(KEY_GDPR_ACCEPTED, false);
    }

    public static void setGdprAccepted(Context context) {
        prefs(context).edit().putBoolean(KEY_GDPR_ACCEPTED, true).apply();
    }

    /**
     * True the first time it is asked for a key, false from then on.
     */
    public static boolean isFirstTime(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        // Only the presence of the entry counts; the stored false is never read.
        if (prefs.contains(KEY_FIRST_TIME + key)) {
            return false;
        }
        // Stored before returning true, so the next call with the same key returns false even if
        // this caller does nothing. Example: key "connect" stores first_time_connect.
        prefs.edit().putBoolean(KEY_FIRST_TIME + key, false).apply();
        return true;
    }

    /**
     * The packages that bypass the VPN.
     */
    public static Set<String> getExcludedApps(Context context) {
        // Copied, so callers can change the returned set without touching the stored one; empty
        // when none is stored.
        return new HashSet<>(prefs(context).getStringSet(KEY_EXCLUDED_APPS, new HashSet<String>()));
    }

    public static void setExcludedApps(Context context, Set<String> packages) {
        // Stores a copy, so later changes to the caller's set are not written.
        prefs(context).edit().putStringSet(KEY_EXCLUDED_APPS, new HashSet<>(packages)).apply();
    }

    private static String ipOf(VpnServer server) {
        return server != null && server.server != null ? server.server.getIp() : null;
    }

    public static void setBackground(Context context, boolean background) {
        prefs(context).edit().putBoolean(KEY_BACKGROUND, background).apply();
    }

    /**
     * Needs both at least one success ever and a latest record that is a success; one failure
     * after many successes makes this false.
     */
    public static boolean isConnectSucceeded(Context context) {
        ConnectInfo info = getConnectInfo(context);
        return info.conn_succ_time > 0 && info.conn_status == ConnectInfo.STATUS_SUCC;
    }

    /**
     * Once the device is registered: makes sure it has its id and keeps the issued token.
     */
    public static void init(Context context) {
        // Called for its side effect: it makes and stores the id on the first call.
        getDeviceId(context);
        RegisterDeviceResponse response = getRegisterResponse(context);
        // Without a parsed answer that holds a token, the kept token stays as it was.
        if (response != null) {
            prefs(context).edit().putString(KEY_DEVICE_TOKEN, response.getDev_token()).apply();
        }
    }

    public static String getFilePath(Context context, String name) {
        // The app's private files directory joined with name; the file need not exist.
        return context.getFilesDir().getAbsolutePath() + File.separator + name;
    }

    /**
     * Example: shown while the server list was never visited and at most one connect succeeded; a
     * second success hides it.
     */
    public static boolean shouldShowServerGuide(Context context, ConnectInfo info) {
        return !isServerListVisited(context) && info.conn_succ_time <= 1;
    }

    /**
     * The menu guide allows one more success than the server guide: up to two.
     */
    public static boolean shouldShowMenuGuide(Context context, ConnectInfo info) {
        return !isAppListVisited(context) && info.conn_succ_time <= 2;
    }

    /**
     * The country the ISP look-up gave, else the device's own.
     */
    public static String getCountry(Context context) {
        try {
            // The file holds the JSON answer of the ISP look-up. A missing file, bad JSON or any
            // other exception falls through to the locale.
            String json = SignalUtil.readFile(getFilePath(context, "isp_info"));
            // optString gives an empty string for a missing field, which the empty check treats
            // like no answer.
            String country = new JSONObject(json).optString("country");
            if (!TextUtils.isEmpty(country)) {
                return country;
            }
        } catch (Exception e) {
            // no look-up stored yet
        }
        // The default locale's country code, which can itself be empty.
        return Locale.getDefault().getCountry();
    }

    public static Map<String, String> getHeaders(Context context) {
        // The token comes from the stored registration answer when it has one, else the kept
        // token, which is empty when none was kept.
        RegisterDeviceResponse response = getRegisterResponse(context);
        Map<String, String> headers = new HashMap<>();
        headers.put("dev_id", getDeviceId(context));
        headers.put("dev_token", response != null ? response.getDev_token() : getDeviceToken(context));
        headers.put("app_package", context.getPackageName());
        headers.put("app_ver", String.valueOf(AppUtil.getIntVersionCode(context)));
        return headers;
    }

    /**
     * A random id made the first time it is asked for and kept from then on.
     */
    public static synchronized String getDeviceId(Context context) {
        String id = prefs(context).getString(KEY_DEVICE_ID, null);
        // An empty stored id counts as missing and is replaced too.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * Null unless the JSON holds a token.
     */
    public static RegisterDeviceResponse parseRegisterResponse(String json) {
        RegisterDeviceResponse response = (RegisterDeviceResponse) GsonUtil.toModel(json, RegisterDeviceResponse.class);
        // A null model or an empty token both give null, so a returned response always carries a
        // token.
        if (response == null || TextUtils.isEmpty(response.getDev_token())) {
            return null;
        }
        return response;
    }

    public static String getServerListJson(Context context) {
        return prefs(context).getString(KEY_SERVER_LIST, null);
    }

    public static void saveServerListJson(Context context, String json) {
        prefs(context).edit().putString(KEY_SERVER_LIST, json).apply();
    }

    public static boolean isOldSystemTipEnabled(Context context) {
        return prefs(context).getBoolean(KEY_OLD_SYSTEM_TIP, true);
    }

    public static String getDeviceToken(Context context) {
        // An empty string, not null, when no token was kept.
        return prefs(context).getString(KEY_DEVICE_TOKEN, "");
    }
}
