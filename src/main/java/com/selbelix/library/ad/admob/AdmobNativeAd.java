/*
 * Loads a Google Mobile Ads native content ad through an AdLoader and exposes its headline, body,
 * call to action and image URLs through BaseNativeAd fields, with bitmaps fetched by Universal
 * Image Loader. load() and requestAd() check canShow, rebuild the loader with buildLoader() and
 * send the request. On success the content-ad callback fills the fields, and the AdListener
 * reports load, open, click and close events. The ad is shown by binding a NativeContentAdView,
 * not by show(). unregisterView() destroys the ad, after which isLoaded() is false until a new
 * load.
 */
package com.selbelix.library.ad.admob;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.selbelix.library.ad.AdJsonHelper;
import com.selbelix.library.ad.base.BaseNativeAd;

import org.json.JSONObject;

public class AdmobNativeAd extends BaseNativeAd {
    /**
     * Written by requestAd() and by every AdListener callback except onAdOpened.
     */
    private volatile boolean loading = false;
    private String adUnitId;
    private AdLoader adLoader;
    private AdLoader.Builder adLoaderBuilder;
    /**
     * Set only by the content-ad callback; isLoaded() and bindView() depend on it.
     */
    private NativeContentAd nativeAd;

    public AdmobNativeAd(Context context, String unitId) {
        this.context = context;
        this.adUnitId = unitId;
    }

    /**
     * Called before every request: clears the previous ad's bitmaps and icon URL and destroys the
     * old NativeContentAd so it is not kept across loads, then builds a fresh loader with its own
     * callbacks.
     */
    private void buildLoader(){
        iconBitmap = null;
        coverBitmap = null;
        iconUrl = null;

        if (nativeAd != null) nativeAd.destroy();
        nativeAd = null;
        adLoaderBuilder = new AdLoader.Builder(context, adUnitId);
        adLoaderBuilder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                nativeAd = nativeContentAd;

                title = nativeContentAd.getHeadline().toString();
                body = nativeContentAd.getBody().toString();

                if(nativeContentAd.getLogo()!=null){
                    iconUrl = nativeContentAd.getLogo().getUri().toString();
                }
                // Takes only the first image as cover; a null or empty image list gives a null
                // cover URL, and three images yield the URL at index 0.
                coverUrl = nativeContentAd.getImages()!=null&&nativeContentAd.getImages().size()>0?nativeContentAd.getImages().get(0).getUri().toString():null;

                // Both image loads are asynchronous, so iconBitmap and coverBitmap may still be
                // null when onAdLoaded reaches the listener; these callbacks fill them later.
                if(iconUrl!=null){
                    ImageLoader.getInstance().loadImage(iconUrl, new SimpleImageLoadingListener(){
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            iconBitmap = loadedImage;
                        }
                    });
                }
                if(coverUrl!=null){
                    ImageLoader.getInstance().loadImage(coverUrl, new SimpleImageLoadingListener(){
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            coverBitmap = loadedImage;
                        }
                    });
                }
                // No rating is read from the content ad; it is always set to 0.
                rating = 0;
                callToAction = nativeContentAd.getCallToAction().toString();
            }
        });

        // Video starts with sound on, since setStartMuted is false.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();
        adLoaderBuilder.withNativeAdOptions(adOptions);

        adLoader = adLoaderBuilder.withAdListener(new AdListener(){
            @Override
            public void onAdClosed(){
                loading = false;
                reportClose(AdmobNativeAd.this);
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode){
                loading = false;
                reportLoadError(AdmobNativeAd.this, errorCode, "admob_native_error");
            }

            @Override
            public void onAdLeftApplication(){
                loading = false;
                reportClick(AdmobNativeAd.this);
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            public void onAdOpened(){
                reportShow(AdmobNativeAd.this);
                if (listener != null) {
                    listener.onAdOpened();
                }
            }

            @Override
            public void onAdLoaded(){
                loading = false;
                reportLoadSuccess(AdmobNativeAd.this);
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        }).build();
    }

    @Override
    public void bindView(View view) {
        // Views of any other type are silently ignored; binding needs a NativeContentAdView.
        if(view instanceof NativeContentAdView) {
            ((NativeContentAdView) view).setNativeAd(nativeAd);
        }
    }

    @Override
    public void unregisterView(){
        iconBitmap = null;
        coverBitmap = null;
        if (nativeAd != null) nativeAd.destroy();
        nativeAd=null;
    }

    /**
     * When canShow refuses, nothing is sent and loading keeps its previous value; an exception
     * from building or sending the request clears it.
     */
    public void requestAd(){
        try {
            if(canShow(context,this)) {
                loading = true;
                buildLoader();
                AdRequest.Builder builder = new AdRequest.Builder();
                if (testMode) {
                    builder.addTestDevice("127B570D18CE5DD5E18BDB79C4789539");
                    builder.addTestDevice("5D3966C31C41DABE83624A1B287B2565");
                    builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                }
                adLoader.loadAd(builder.build());
            }
        } catch (Exception e){
            e.printStackTrace();
            loading = false;
        }
    }

    @Override
    public String getPlatformName(){
        return "native_admob";
    }

    @Override
    public String getAdUnitId(){
        return adUnitId;
    }

    @Override
    public void load(){
        requestAd();
    }

    @Override
    public boolean show(){
        // Always false: this ad appears only through bindView.
        return false;
    }

    @Override
    public boolean isLoaded(){
        // nativeAd becomes non-null only in the content-ad callback, and buildLoader() and
        // unregisterView() clear it again.
        return adLoader!=null&&nativeAd!=null;
    }

    @Override
    public boolean isLoading(){
        return loading;
    }

    @Override
    public View getAdChoicesView(){
        return super.getAdChoicesView();
    }

    @Override
    public JSONObject getConfig(){
        return AdJsonHelper.getAdConfig(this);
    }

}
