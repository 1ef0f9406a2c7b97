// Stand-in for the AdMob SDK's AdListener (com.google.android.gms.ads), which cannot be had here:
// the callbacks the app's AdMob ads override; the stand-in ads call them.
package com.google.android.gms.ads;

/**
 * Hears what happens to an AdMob ad; every callback is empty.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
