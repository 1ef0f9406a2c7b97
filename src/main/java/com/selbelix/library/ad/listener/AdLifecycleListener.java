package com.selbelix.library.ad.listener;

import com.selbelix.library.ad.base.BaseNativeAd;
import com.selbelix.library.ad.base.BaseAd;

/**
 * Hears when an ad of a placement it asked AdJsonHelper to show has loaded.
 */
public interface AdLifecycleListener {
    void onAdLoaded(BaseAd ad);

    void onNativeAdLoaded(BaseNativeAd ad);
}
