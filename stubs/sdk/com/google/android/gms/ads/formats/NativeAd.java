// Stand-in for the AdMob SDK's NativeAd (com.google.android.gms.ads.formats), which cannot be had
// here: the base of the native formats, with their image type, and the click report of a native
// ad whose view is clicked, until the ad is destroyed.
package com.google.android.gms.ads.formats;

import android.net.Uri;

import com.google.android.gms.ads.AdListener;

/**
 * Base of the AdMob native ad formats.
 */
public abstract class NativeAd {
    private final AdListener adListener;
    private boolean destroyed = false;

    protected NativeAd(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * A click opens the advertiser's page outside the app, which the SDK reports as leaving the
     * application.
     */
    void reportClick() {
        if (adListener != null && !destroyed) {
            adListener.onAdLeftApplication();
        }
    }

    /**
     * Releases the ad: clicks on a view it was bound to are no longer reported.
     */
    public void destroy() {
        destroyed = true;
    }

    /**
     * An image asset of a native ad.
     */
    public static class Image {
        private final Uri uri;

        public Image(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
