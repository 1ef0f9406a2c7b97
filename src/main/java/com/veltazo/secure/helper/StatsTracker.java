/*
 * One shared instance serves the whole app. start keeps the application context, resets the start
 * time and schedules sample every minute on the main thread. stop ends that schedule and sends one
 * total, but only when start has run since the last stop. Both kinds of report read SignalHelper's
 * counters and the whole minutes since start.
 */
package com.veltazo.secure.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.veltazo.lib.SignalHelper;
import com.veltazo.secure.app.AppEventTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the traffic of the VPN session: a sample every minute while it runs and the total when
 * it stops.
 */
public class StatsTracker {
    private static final long INTERVAL = 60 * 1000L;
    private static StatsTracker instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private long startTime;

    private final Runnable sample = new Runnable() {
        @Override
        public void run() {
            report("vpn_2_usage");
            handler.postDelayed(this, INTERVAL);
        }
    };

    public static synchronized StatsTracker getInstance() {
        if (instance == null) {
            instance = new StatsTracker();
        }
        return instance;
    }

    public void start(Context context) {
        // The singleton keeps the application context, so it holds no activity that has ended.
        this.context = context.getApplicationContext();
        startTime = System.currentTimeMillis();
        // Removing the pending sample first makes a second start restart the schedule instead of
        // doubling it.
        handler.removeCallbacks(sample);
        handler.postDelayed(sample, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(sample);
        if (context != null) {
            report("vpn_2_usage_total");
            // A null context marks that no session is running, so a repeated stop sends no second
            // total.
            context = null;
        }
    }

    private void report(String event) {
        long[] stat = SignalHelper.getInstance().getStat();
        Map<String, String> params = new HashMap<>();
        // Integer division counts whole minutes only, so 150 s gives "1".
        params.put("minutes", String.valueOf((System.currentTimeMillis() - startTime) / INTERVAL));
        params.put("received", String.valueOf(stat[0]));
        params.put("sent", String.valueOf(stat[1]));
        AppEventTracker.logEvent(context, event, params);
    }
}
