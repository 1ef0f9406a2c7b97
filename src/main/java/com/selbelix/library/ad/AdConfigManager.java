/*
 * Loads the ad configuration JSON from an app asset once into a process-wide singleton and answers
 * reads of its rate section and id lists. Until init succeeds, getConfig returns an empty object,
 * so every getter falls back to its default of false, 0 or null. A failed read leaves loaded
 * false, so the next init call tries again.
 */
package com.selbelix.library.ad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Holds the ad configuration, read once from the asset ad_config.json: placements, per-platform
 * limits, the back-to-app time, the rate switches, the ad black list and the prefetch ids.
 */
public class AdConfigManager {
    private static final String CONFIG_ASSET = "ad_config.json";
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static AdConfigManager instance;

    private JSONObject config = new JSONObject();
    /**
     * Set only after the whole asset has been parsed.
     */
    private boolean loaded = false;

    public static synchronized AdConfigManager getInstance() {
        if (instance == null) {
            instance = new AdConfigManager();
        }
        return instance;
    }

    /**
     * The method lock means concurrent callers read the asset at most once, and later calls return
     * at once.
     */
    public synchronized void init(Context context) {
        if (loaded) {
            return;
        }
        try {
            InputStream in = context.getAssets().open(CONFIG_ASSET);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Bytes are decoded only after the whole stream is read, so a UTF-8 character split
            // across two 4096-byte reads stays intact. Malformed JSON throws here and the empty
            // object stays.
            config = new JSONObject(out.toString("UTF-8"));
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized JSONObject getConfig() {
        return config;
    }

    public boolean isRateEnabled() {
        JSONObject rate = getConfig().optJSONObject("rate");
        // For example, {"rate":{"type":2}} gives false here because "enable" is absent.
        return rate != null && rate.optBoolean("enable", false);
    }

    public int getRateType() {
        JSONObject rate = getConfig().optJSONObject("rate");
        return rate == null ? 0 : rate.optInt("type", 0);
    }

    /**
     * Null when the key is absent or not an array.
     */
    public JSONArray getPrefetchAdIds() {
        return getConfig().optJSONArray("prefetch_ids");
    }

    public JSONArray getAdBlackList() {
        return getConfig().optJSONArray("ad_black_list");
    }
}
