package com.selbelix.library.ad.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selbelix.lib.stat.event.BaseStat;
import com.selbelix.library.ad.base.BaseAd;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Ad helpers: event logging, the per-platform show records the frequency cap reads, dates and the
 * network check.
 */
public class AdUtils {
    private static final String PREFS_NAME = "ad_records";
    private static final String KEY_RECORDS = "shown_records";

    public static void logEvent(Context context, String event, String place, String platform) {
        Map<String, String> params = new HashMap<>();
        params.put("place", place);
        params.put("platform", platform);
        BaseStat.logEvent(event, params);
    }

    public static String getPlatformKey(BaseAd ad) {
        return ad.getPlatformName();
    }

    /**
     * The records of every platform, keyed by platform name; an empty object when none is stored.
     */
    public static JSONObject getShownRecords(Context context) {
        String json = prefs(context).getString(KEY_RECORDS, null);
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    /**
     * Counts one show of the ad's place for its platform today and keeps the time of the show. A
     * record from another day is replaced by a fresh one.
     */
    public static void saveShownRecord(Context context, BaseAd ad) {
        String platform = getPlatformKey(ad);
        String place = ad.getPlaceName();
        int today = getToday();
        try {
            JSONObject records = getShownRecords(context);
            JSONObject record = records.optJSONObject(platform);
            if (record == null || record.optInt("date") != today) {
                record = new JSONObject();
                record.put("date", today);
            }
            record.put(place, System.currentTimeMillis());
            record.put(place + "_show_time", record.optInt(place + "_show_time", 0) + 1);
            records.put(platform, record);
            prefs(context).edit().putString(KEY_RECORDS, records.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Today as yyyyMMdd, e.g. 20240131.
     */
    public static int getToday() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * True when amount units of calendarField have passed since last (a time in milliseconds).
     */
    public static boolean isTimeElapsed(long last, int calendarField, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(last);
        calendar.add(calendarField, amount);
        return calendar.getTimeInMillis() <= System.currentTimeMillis();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
