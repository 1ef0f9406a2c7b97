/*
 * Wraps the AdJsonHelper ad library for the app's screens: it shows an ad for an entry tag, checks
 * whether a placement is enabled, and picks the first native ad loaded for a tag. A native ad from
 * getNativeAd can then go to bindNativeContentAd, or to bindDisconnectAd, which packs the ad's
 * text and URLs into a Bundle through buildAdBundle. The only state is the Context passed to the
 * constructor.
 */
package com.veltazo.secure.ad;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.formats.NativeContentAdView;
import com.selbelix.library.ad.AdJsonHelper;
import com.selbelix.library.ad.base.AdEventListener;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.facebook.FacebookNativeAd;
import com.selbelix.library.ad.link.LinkNativeAd;
import com.selbelix.library.ad.listener.AdLifecycleListener;
import com.selbelix.library.ad.model.AdPlacement;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.view.ad.DisconnectNativeAd;

import java.util.List;
import java.util.Map;

public class AdHelper {
    private Context context;

    public AdHelper(Context context) {
        this.context = context;
    }

    /**
     * If the library throws, the exception is printed and the method returns false, as if no ad
     * were shown.
     */
    public boolean showAd(String entryTag, AdLifecycleListener lifecycleListener,
                          AdEventListener adEventListener) {
        boolean shown = false;
        try {
            shown = AdJsonHelper.showAd(entryTag, lifecycleListener, adEventListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shown;
    }

    /**
     * Needs no Context. A missing placement map, an unknown tag and a disabled placement all give
     * false.
     */
    public static boolean isPlacementEnabled(String entryTag) {
        Map<String, AdPlacement> placements = AdJsonHelper.getPlacements();
        if (placements == null) {
            return false;
        }

        AdPlacement placement = placements.get(entryTag);
        if (placement == null) {
            return false;
        }

        return placement.isEnable();
    }

    public BaseNativeAd getNativeAd(String entryTag) {
        List<BaseAd> adList = AdJsonHelper.getAds(entryTag);
        // A null or empty list gives null, so callers must check the result before binding it.
        if (adList == null || adList.size() <= 0) {
            return null;
        }

        BaseNativeAd nativeAd = null;
        // The first ad in list order that is a BaseNativeAd wins; if none does, the result
        // is null.
        for (BaseAd ad : adList) {
            if (ad instanceof BaseNativeAd) {
                nativeAd = (BaseNativeAd) ad;
                break;
            }
        }
        return nativeAd;
    }

    /**
     * Only registers the layout's title, image, body, action and icon views with the ad view. The
     * icon is the only part that depends on the ad: with no icon URL it is made invisible but
     * keeps its space. nativeAd must be non-null.
     */
    public void bindNativeContentAd(NativeContentAdView adView, BaseNativeAd nativeAd) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_title));
        adView.setImageView(adView.findViewById(R.id.ad_img));
        adView.setBodyView(adView.findViewById(R.id.ad_des));
        adView.setCallToActionView(adView.findViewById(R.id.ad_action));
        adView.setLogoView(adView.findViewById(R.id.ad_icon));

        if (nativeAd.getIconUrl() == null) {
            ViewUtil.invisibleView(adView.getLogoView());
        } else {
            ViewUtil.showView(adView.getLogoView());
        }
    }

    public void bindDisconnectAd(DisconnectNativeAd disconnectAd, BaseNativeAd nativeAd) {
        Bundle bundle = buildAdBundle(nativeAd);
        // Only FacebookNativeAd instances are bound straight to the content layout; other ad kinds
        // reach the view only through the bundle.
        if (nativeAd instanceof FacebookNativeAd) {
            nativeAd.bindView(disconnectAd.findViewById(R.id.ad_content_layout));
        }
        disconnectAd.setBundle(bundle);
    }

    public Bundle buildAdBundle(BaseNativeAd nativeAd) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_title", nativeAd.getTitle());
        bundle.putString("ad_desc", nativeAd.getDesc());
        bundle.putString("action", nativeAd.getAction());

        // The ad_click key is set only for LinkNativeAd, so other ads leave it absent from the
        // bundle.
        if (nativeAd instanceof LinkNativeAd) {
            bundle.putString("ad_click", ((LinkNativeAd) nativeAd).getClickUrl());
        }

        bundle.putString("ad_icon_url", nativeAd.getIconUrl());
        bundle.putString("ad_img_url", nativeAd.getImageUrl());
        return bundle;
    }
}
