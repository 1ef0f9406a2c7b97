package com.veltazo.secure.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.veltazo.lib.utils.DateUtil;
import com.veltazo.lib.utils.Log;
import com.veltazo.secure.model.RateInfo;
import com.veltazo.secure.storage.AppPrefs;

import java.util.Calendar;

/**
 * Counts the day's connects and decides when a quick connect sends the person to the rating
 * dialog instead of an ad; keeps whether the app was rated.
 */
public class ConnectAdLimiter {
    private static final String KEY_RATE_INFO = "rate_info";
    private static final String KEY_DAY = "limiter_day";
    private static final String KEY_COUNT = "limiter_count";
    private static final String KEY_THRESHOLD = "limiter_threshold";
    private static final int DEFAULT_THRESHOLD = 3;
    private static final int MAX_CONNECT_SECONDS = 10;

    private Context context;
    private SharedPreferences prefs;

    public ConnectAdLimiter(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * A new day starts the connect count again.
     */
    public void init() {
        int today = today();
        if (prefs.getInt(KEY_DAY, 0) != today) {
            prefs.edit().putInt(KEY_DAY, today).putInt(KEY_COUNT, 0).apply();
        }
    }

    public RateInfo getRateInfo() {
        RateInfo info = RateInfo.toModel(prefs.getString(KEY_RATE_INFO, "{}"));
        return info == null ? new RateInfo() : info;
    }

    public void saveRateInfo(RateInfo info) {
        prefs.edit().putString(KEY_RATE_INFO, info.toString()).apply();
    }

    /**
     * Opens the app's page in the store.
     */
    public void onRateClick(int type) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.printException(e);
        }
    }

    /**
     * Counts this connect. True when the limiter is on, the app is not rated, the day's connects
     * reached the threshold, the connect took at most 10 s and no limit was recorded in the last
     * 24 hours.
     */
    public boolean isLimitReached(int connectionTime) {
        init();
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        prefs.edit().putInt(KEY_COUNT, count).apply();

        if (!AppPrefs.isLimiterEnabled(context) || getRateInfo().had_rate) {
            return false;
        }
        if (count < prefs.getInt(KEY_THRESHOLD, DEFAULT_THRESHOLD) || connectionTime > MAX_CONNECT_SECONDS) {
            return false;
        }
        long last = AppPrefs.getLimitReachedTime(context);
        return last <= 0 || DateUtil.lastTimeIsBeforeNow(last, 24, 0);
    }

    /**
     * The next redirect needs this many more connects.
     */
    public void requestRating(int connects) {
        prefs.edit().putInt(KEY_COUNT, 0).putInt(KEY_THRESHOLD, connects).apply();
    }

    private static int today() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
