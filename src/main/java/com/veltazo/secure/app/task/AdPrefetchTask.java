package com.veltazo.secure.app.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.AdJsonHelper;
import com.veltazo.secure.app.AppContext;

import org.json.JSONArray;

/**
 * Loads the ads of the configured prefetch placements when a connect starts; the loads run on the
 * main thread.
 */
public class AdPrefetchTask extends Thread {
    @Override
    public void run() {
        final Context context = AppContext.getInstance();
        final JSONArray placements = AdConfigManager.getInstance().getPrefetchAdIds();
        if (context == null || placements == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < placements.length(); i++) {
                    AdJsonHelper.loadAd(context, placements.optString(i));
                }
            }
        });
    }
}
