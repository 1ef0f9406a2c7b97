package com.selbelix.library.ad.base;

/**
 * What an ad tells its owner; every method is empty, so a listener overrides only what it needs.
 */
public abstract class AdEventListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdShown() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdFailed() {
    }

    public void onAdImpression() {
    }
}
