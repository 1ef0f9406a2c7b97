package com.veltazo.secure.storage;

import android.content.Context;
import android.text.TextUtils;

import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.secure.model.ConnectInfo;
import com.veltazo.secure.net.response.RegisterDeviceResponse;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The device's identity and what the app sends and keeps about it: the request headers, the
 * country, the cached server list and the first-connect guides (SharedPreferences "app_prefs").
 */
public class AppPrefs2 {
    private static final String KEY_BACKGROUND = "background";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_SERVER_LIST = "server_list";
    private static final String KEY_OLD_SYSTEM_TIP = "old_system_tip_enabled";

    public static void setBackground(Context context, boolean background) {
        AppPrefs.prefs(context).edit().putBoolean(KEY_BACKGROUND, background).apply();
    }

    public static boolean isConnectSucceeded(Context context) {
        ConnectInfo info = AppPrefs.getConnectInfo(context);
        return info.conn_succ_time > 0 && info.conn_status == ConnectInfo.STATUS_SUCC;
    }

    /**
     * Once the device is registered: makes sure it has its id and keeps the issued token.
     */
    public static void init(Context context) {
        getDeviceId(context);
        RegisterDeviceResponse response = AppPrefs.getRegisterResponse(context);
        if (response != null) {
            AppPrefs.prefs(context).edit().putString(KEY_DEVICE_TOKEN, response.getDev_token()).apply();
        }
    }

    public static String getFilePath(Context context, String name) {
        return context.getFilesDir().getAbsolutePath() + File.separator + name;
    }

    public static boolean shouldShowServerGuide(Context context, ConnectInfo info) {
        return !AppPrefs.isServerListVisited(context) && info.conn_succ_time <= 1;
    }

    public static boolean shouldShowMenuGuide(Context context, ConnectInfo info) {
        return !AppPrefs.isAppListVisited(context) && info.conn_succ_time <= 2;
    }

    /**
     * The country the ISP look-up gave, else the device's own.
     */
    public static String getCountry(Context context) {
        try {
            String json = SignalUtil.readFile(getFilePath(context, "isp_info"));
            String country = new JSONObject(json).optString("country");
            if (!TextUtils.isEmpty(country)) {
                return country;
            }
        } catch (Exception e) {
            // no look-up stored yet
        }
        return Locale.getDefault().getCountry();
    }

    public static Map<String, String> getHeaders(Context context) {
        RegisterDeviceResponse response = AppPrefs.getRegisterResponse(context);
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
        String id = AppPrefs.prefs(context).getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            AppPrefs.prefs(context).edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * Null unless the JSON holds a token.
     */
    public static RegisterDeviceResponse parseRegisterResponse(String json) {
        RegisterDeviceResponse response = (RegisterDeviceResponse) GsonUtil.toModel(json, RegisterDeviceResponse.class);
        if (response == null || TextUtils.isEmpty(response.getDev_token())) {
            return null;
        }
        return response;
    }

    public static String getServerListJson(Context context) {
        return AppPrefs.prefs(context).getString(KEY_SERVER_LIST, null);
    }

    public static void saveServerListJson(Context context, String json) {
        AppPrefs.prefs(context).edit().putString(KEY_SERVER_LIST, json).apply();
    }

    public static boolean isOldSystemTipEnabled(Context context) {
        return AppPrefs.prefs(context).getBoolean(KEY_OLD_SYSTEM_TIP, true);
    }

    public static String getDeviceToken(Context context) {
        return AppPrefs.prefs(context).getString(KEY_DEVICE_TOKEN, "");
    }
}
