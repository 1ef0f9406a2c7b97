package com.veltazo.secure.util;

import android.content.Context;

import com.selbelix.library.ad.AdConfigManager;

/**
 * Start-up set-up of the ad configuration and the switch of the background start-up task.
 */
public class PrefsHelper {
    private static final String KEY_STARTUP_TASK_ENABLED = "startup_task_enabled";

    public static void init(Context context) {
        AdConfigManager.getInstance().init(context);
    }

    public static boolean isStartupTaskEnabled(Context context) {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getBoolean(KEY_STARTUP_TASK_ENABLED, true);
    }
}
