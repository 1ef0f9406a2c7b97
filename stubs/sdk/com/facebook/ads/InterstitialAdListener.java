// Stand-in for Facebook Audience Network's InterstitialAdListener (com.facebook.ads), which cannot
// be had here.
package com.facebook.ads;

/**
 * Hears an interstitial, including when it is displayed and dismissed.
 */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
