// Stand-in for the AdMob SDK's NativeContentAd (com.google.android.gms.ads.formats), which cannot
// be had here: a content ad whose assets are made from the ad unit id it was requested for.
package com.google.android.gms.ads.formats;

import android.net.Uri;

import com.google.android.gms.ads.AdListener;

import java.util.Collections;
import java.util.List;

/**
 * A native content ad: headline, body, logo, images and call to action. The images are framework
 * drawables, so the image loader finds them without a network.
 */
public class NativeContentAd extends NativeAd {
    private final String headline;
    private final String body;
    private final Image logo;
    private final List<Image> images;

    public NativeContentAd(String adUnitId, AdListener adListener) {
        super(adListener);
        headline = "Test ad " + adUnitId;
        body = "Test ad body of " + adUnitId;
        logo = new Image(Uri.parse("drawable://" + android.R.drawable.ic_dialog_info));
        images = Collections.singletonList(
                new Image(Uri.parse("drawable://" + android.R.drawable.ic_menu_gallery)));
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public CharSequence getBody() {
        return body;
    }

    public Image getLogo() {
        return logo;
    }

    public List<Image> getImages() {
        return images;
    }

    public CharSequence getCallToAction() {
        return "Install";
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
