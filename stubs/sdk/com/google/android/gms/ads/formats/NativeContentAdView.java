// Stand-in for the AdMob SDK's NativeContentAdView (com.google.android.gms.ads.formats), which
// cannot be had here: the layout that holds a content ad; a click on one of its asset views is
// reported to the ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view a native content ad is shown in. The app tells it which child shows which asset.
 */
public class NativeContentAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View imageView;
    private View callToActionView;
    private View logoView;

    public NativeContentAdView(Context context) {
        super(context);
    }

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setImageView(View view) {
        imageView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setLogoView(View view) {
        logoView = view;
    }

    public View getLogoView() {
        return logoView;
    }

    /**
     * Registers the asset views set so far for the ad's clicks; a null ad unregisters them.
     */
    public void setNativeAd(final NativeAd ad) {
        OnClickListener clickListener = ad == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.reportClick();
            }
        };
        View[] assets = {headlineView, bodyView, imageView, callToActionView, logoView};
        for (View asset : assets) {
            if (asset != null) {
                asset.setOnClickListener(clickListener);
            }
        }
    }
}
