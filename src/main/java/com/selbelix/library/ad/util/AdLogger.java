package com.selbelix.library.ad.util;

import android.util.Log;

/**
 * Debug log of the ad library.
 */
public class AdLogger {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
