package com.selbelix.library.ad;

import android.content.Context;

import com.selbelix.library.ad.admob.AdmobInterstitialAd;
import com.selbelix.library.ad.admob.AdmobNativeAd;
import com.selbelix.library.ad.base.AdEventListener;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.facebook.FacebookInterstitialAd;
import com.selbelix.library.ad.facebook.FacebookNativeAd;
import com.selbelix.library.ad.link.LinkNativeAd;
import com.selbelix.library.ad.listener.AdLifecycleListener;
import com.selbelix.library.ad.model.AdPlacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves the placements of the ad configuration: makes and loads a placement's ads, shows its
 * interstitials and passes their events on to whoever asked for the placement.
 */
public class AdJsonHelper {
    private static Map<String, AdPlacement> placements;
    private static final Map<String, AdLifecycleListener> lifecycleListeners = new HashMap<>();
    private static final Map<String, AdEventListener> eventListeners = new HashMap<>();

    /**
     * The placements of the configuration by tag. They are built once the configuration has been
     * read; until then the map is empty.
     */
    public static synchronized Map<String, AdPlacement> getPlacements() {
        if (placements == null) {
            JSONObject config = AdConfigManager.getInstance().getConfig().optJSONObject("placements");
            if (config == null) {
                return new HashMap<>();
            }
            placements = new HashMap<>();
            Iterator<String> tags = config.keys();
            while (tags.hasNext()) {
                String tag = tags.next();
                JSONObject placement = config.optJSONObject(tag);
                placements.put(tag, new AdPlacement(tag,
                        placement != null && placement.optBoolean("enable", false)));
            }
        }
        return placements;
    }

    public static List<BaseAd> getAds(String tag) {
        AdPlacement placement = getPlacements().get(tag);
        return placement == null ? null : placement.getAds();
    }

    public static BaseAd getAd(String tag) {
        List<BaseAd> ads = getAds(tag);
        return ads == null || ads.isEmpty() ? null : ads.get(0);
    }

    /**
     * The per-platform limits every ad reads its frequency cap from.
     */
    public static JSONObject getAdConfig(BaseAd ad) {
        return AdConfigManager.getInstance().getConfig().optJSONObject("limits");
    }

    /**
     * Makes the placement's ads the first time, then starts a load on each ad that is neither loaded
     * nor loading.
     */
    public static void loadAd(Context context, String tag) {
        AdConfigManager.getInstance().init(context);
        AdPlacement placement = getPlacements().get(tag);
        if (placement == null || !placement.isEnable()) {
            return;
        }
        if (placement.getAds().isEmpty()) {
            createAds(context.getApplicationContext(), placement);
        }
        for (BaseAd ad : placement.getAds()) {
            if (!ad.isLoaded() && !ad.isLoading()) {
                ad.load();
            }
        }
    }

    /**
     * Shows the first loaded ad of the placement that agrees to show. The lifecycle listener hears
     * later loads of the placement's ads, the event listener the events of the placement's ads.
     */
    public static boolean showAd(String tag, AdLifecycleListener lifecycleListener,
                                 AdEventListener eventListener) {
        lifecycleListeners.put(tag, lifecycleListener);
        eventListeners.put(tag, eventListener);

        AdPlacement placement = getPlacements().get(tag);
        if (placement == null || !placement.isEnable()) {
            return false;
        }
        for (BaseAd ad : placement.getAds()) {
            // native ads never show this way: their show() is false
            if (ad.isLoaded() && ad.show()) {
                return true;
            }
        }
        return false;
    }

    private static void createAds(Context context, AdPlacement placement) {
        JSONObject config = AdConfigManager.getInstance().getConfig().optJSONObject("placements");
        JSONObject entry = config == null ? null : config.optJSONObject(placement.getTag());
        JSONArray ads = entry == null ? null : entry.optJSONArray("ads");
        if (ads == null) {
            return;
        }
        for (int i = 0; i < ads.length(); i++) {
            JSONObject adEntry = ads.optJSONObject(i);
            if (adEntry == null) {
                continue;
            }
            String platform = adEntry.optString("platform");
            String id = adEntry.optString("id");
            BaseAd ad = null;
            if ("full_admob".equals(platform)) {
                ad = new AdmobInterstitialAd(context, id, false);
            } else if ("full_fb".equals(platform)) {
                ad = new FacebookInterstitialAd(context, id, false);
            } else if ("native_admob".equals(platform)) {
                ad = new AdmobNativeAd(context, id);
            } else if ("native_fb".equals(platform)) {
                ad = new FacebookNativeAd(context, id);
            } else if ("native_link".equals(platform)) {
                ad = new LinkNativeAd(context, adEntry);
            }
            if (ad != null) {
                ad.setPlaceName(placement.getTag());
                ad.setListener(forwarder(placement.getTag(), ad));
                placement.getAds().add(ad);
            }
        }
    }

    /**
     * The listener an ad keeps for its whole life: it passes each event to the listeners the
     * placement has at that moment.
     */
    private static AdEventListener forwarder(final String tag, final BaseAd ad) {
        return new AdEventListener() {
            @Override
            public void onAdLoaded() {
                AdLifecycleListener lifecycleListener = lifecycleListeners.get(tag);
                if (lifecycleListener != null) {
                    if (ad instanceof BaseNativeAd) {
                        lifecycleListener.onNativeAdLoaded((BaseNativeAd) ad);
                    } else {
                        lifecycleListener.onAdLoaded(ad);
                    }
                }
                AdEventListener listener = eventListeners.get(tag);
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onAdOpened() {
                AdEventListener listener = eventListeners.get(tag);
                if (listener != null) {
                    listener.onAdOpened();
                }
            }

            @Override
            public void onAdClosed() {
                AdEventListener listener = eventListeners.get(tag);
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onAdClicked() {
                AdEventListener listener = eventListeners.get(tag);
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        };
    }
}
