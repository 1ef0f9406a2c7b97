// Stand-in for Facebook Audience Network's AdListener (com.facebook.ads), which cannot be had here.
package com.facebook.ads;

/**
 * Hears what happens to an Audience Network ad.
 */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
