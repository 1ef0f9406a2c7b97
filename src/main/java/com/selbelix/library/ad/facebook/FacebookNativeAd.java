/*
 * Loads a Facebook native ad and exposes its title, body, call to action and image URLs through
 * BaseNativeAd fields, with bitmaps fetched by Universal Image Loader. Each load() goes through
 * requestAd(), which detaches the previous NativeAd and builds a new one in createAd(). The
 * request is sent only when the network is up and canShow allows it. One shared AdListener serves
 * all these NativeAd instances and fills the fields in populateAssets() on success. A show is
 * reported when a view is bound, not through show().
 */
package com.selbelix.library.ad.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.selbelix.library.ad.AdJsonHelper;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.selbelix.library.ad.util.AdUtils;

import org.json.JSONObject;

public class FacebookNativeAd extends BaseNativeAd {
    private volatile boolean loading = false;
    private String placementId;
    private NativeAd nativeAd;
    private boolean networkAvailable;

    /**
     * A single instance reused for every NativeAd made by createAd(); requestAd() detaches it from
     * the old ad so events from a replaced ad no longer reach it.
     */
    private AdListener adListener = new AdListener(){
        @Override
        public void onError(Ad ad, AdError adError){
            reportLoadError(FacebookNativeAd.this, adError.getErrorCode(), adError.getErrorMessage());
            loading = false;
        }

        @Override
        public void onAdLoaded(Ad ad){
            // An exception from populateAssets() is caught, so the listener is not told of the
            // load even though loading is already false.
            try {
                reportLoadSuccess(FacebookNativeAd.this);
                loading = false;
                iconBitmap = null;
                coverBitmap = null;
                populateAssets();
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onAdClicked(Ad ad){
            reportClick(FacebookNativeAd.this);
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad){
        }
    };

    /**
     * Clears all four asset fields so a previous ad's values are not kept when the new one lacks
     * an icon or cover; populateAssets only sets URLs that exist.
     */
    private void createAd(){
        iconBitmap = null;
        coverBitmap = null;
        iconUrl = null;
        coverUrl = null;
        if (testMode) {
            AdSettings.addTestDevice("2cb04871eb3655d12634fab44cc6da67");
            AdSettings.addTestDevice("b6e2d6914cf882b71ecb81272a6b2408");
        }
        nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(adListener);
        networkAvailable = AdUtils.isNetworkAvailable(context);
    }

    public FacebookNativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public void bindView(View view) {
        // Counts a show each time a view is bound; nativeAd must already exist, so requestAd() has
        // to run before bindView or unregisterView.
        reportShow(this);
        nativeAd.registerViewForInteraction(view);
    }

    @Override
    public void unregisterView(){
        nativeAd.unregisterView();
    }

    public void requestAd(){
        try {
            loading = true;
            if (nativeAd != null) {
                nativeAd.unregisterView();
                nativeAd.setAdListener(null);
            }
            createAd();
            // When offline or blocked by the limit, no request is sent and no load callback
            // follows, so the ad is not loading.
            if (networkAvailable&&canShow(context,this)) {
                nativeAd.loadAd();
            }else {
                loading = false;
            }
        } catch (Exception e){
            e.printStackTrace();
            loading = false;
        }
    }

    @Override
    public String getPlatformName(){
        return "native_fb";
    }

    @Override
    public String getAdUnitId(){
        return placementId;
    }

    @Override
    public void load(){
        requestAd();
    }

    @Override
    public boolean show(){
        return false;
    }

    @Override
    public boolean isLoaded(){
        // False before the first request and until the SDK reports the current NativeAd loaded.
        return nativeAd != null && nativeAd.isAdLoaded();
    }

    @Override
    public boolean isLoading(){
        return loading;
    }

    @Override
    public View getAdChoicesView(){
        // Create the AdChoicesView
        if (context == null || nativeAd == null) {
            // Before the first request there is no NativeAd to attach, so callers get null and
            // must handle it.
            return null;
        }
        return new AdChoicesView(context, nativeAd, true);
    }

    private void populateAssets(){
        title = nativeAd.getAdTitle();
        body = nativeAd.getAdBody();
        callToAction = nativeAd.getAdCallToAction();

        if(nativeAd.getAdIcon()!=null) {
            iconUrl = nativeAd.getAdIcon().getUrl();
        }
        if(nativeAd.getAdCoverImage()!=null) {
            coverUrl = nativeAd.getAdCoverImage().getUrl();
        }

        // isEmpty skips both null and empty URLs; downloads run asynchronously, so the bitmaps may
        // still be null when the listener hears onAdLoaded.
        if(!TextUtils.isEmpty(iconUrl)) {
            ImageLoader.getInstance().loadImage(iconUrl, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    iconBitmap = loadedImage;
                }
            });
        }

        if(!TextUtils.isEmpty(coverUrl)) {
            ImageLoader.getInstance().loadImage(coverUrl, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    coverBitmap = loadedImage;
                }
            });
        }
    }

    @Override
    public JSONObject getConfig(){
        return AdJsonHelper.getAdConfig(this);
    }

}
