// Stand-in for the AdMob SDK's AdLoader (com.google.android.gms.ads), which cannot be had here:
// every request fills with a content ad made from the ad unit id, delivered through the main
// looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Loads native content ads for one ad unit.
 */
public class AdLoader {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final NativeContentAd.OnContentAdLoadedListener contentAdListener;
    private final AdListener adListener;

    private AdLoader(String adUnitId, NativeContentAd.OnContentAdLoadedListener contentAdListener,
                     AdListener adListener) {
        this.adUnitId = adUnitId;
        this.contentAdListener = contentAdListener;
        this.adListener = adListener;
    }

    /**
     * The content ad goes to its listener first, then the ad listener hears the load.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                NativeContentAd ad = new NativeContentAd(adUnitId, adListener);
                if (contentAdListener != null) {
                    contentAdListener.onContentAdLoaded(ad);
                }
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeContentAd.OnContentAdLoadedListener contentAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            this.contentAdListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId, contentAdListener, adListener);
        }
    }
}
