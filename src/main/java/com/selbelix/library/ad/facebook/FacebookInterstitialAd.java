/*
 * Wraps a Facebook ads SDK interstitial in the BaseAd contract. load() rereads the network state
 * and asks canShow before requesting, and show() displays only a loaded ad still within the
 * limits. An inner InterstitialAdListener maps SDK callbacks to BaseAd reports and AdEventListener
 * calls. The show is recorded in onInterstitialDisplayed, a dismissal can trigger a reload, and a
 * failed load is retried once.
 */
package com.selbelix.library.ad.facebook;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.selbelix.library.ad.AdJsonHelper;
import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.util.AdUtils;

import org.json.JSONObject;

public class FacebookInterstitialAd extends BaseAd {
    private InterstitialAd interstitialAd;
    private String adUnitId;
    private boolean loading = false;
    /**
     * Only onAdLoaded resets it, so after a failure and a failed retry no further retry runs until
     * a load succeeds.
     */
    private int retryCount = 0;
    private boolean networkAvailable;
    private boolean reloadOnClose;

    public FacebookInterstitialAd(Context context, String adUnitId,boolean reloadOnClose){
        this.context=context;
        this.interstitialAd = new InterstitialAd(context, adUnitId);
        this.interstitialAd.setAdListener(new FacebookInterstitialListener());
        this.adUnitId = adUnitId;
        if (testMode) {
            AdSettings.addTestDevice("2cb04871eb3655d12634fab44cc6da67");
            AdSettings.addTestDevice("b6e2d6914cf882b71ecb81272a6b2408");
        }
        // Network state is read here and again on each load().
        networkAvailable = AdUtils.isNetworkAvailable(context);
        this.reloadOnClose=reloadOnClose;
    }

    @Override
    public String getPlatformName(){
        return "full_fb";
    }

    @Override
    public String getAdUnitId(){
        return adUnitId;
    }

    @Override
    public void load(){
        try {
            networkAvailable = AdUtils.isNetworkAvailable(context);
            // With no network or a blocking limit, no request is sent; loading is set false
            // because no callback will clear it.
            if(networkAvailable&&canShow(context,this)) {
                loading = true;
                interstitialAd.loadAd();
            }else {
                loading = false;
            }
        } catch (Exception e){
            e.printStackTrace();
            loading = false;
        }
    }

    @Override
    public boolean show(){
        boolean shown = false;
        try {
            // isLoaded() here is the SDK's isAdLoaded(); a false result covers an unloaded ad, a
            // limit block and an SDK exception.
            if (isLoaded()&&isAllowedByLimit(context,this)) {
                interstitialAd.show();
                shown = true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return shown;
    }

    @Override
    public boolean isLoaded(){
        return interstitialAd.isAdLoaded();
    }

    @Override
    public boolean isLoading(){
        return loading;
    }

    private class FacebookInterstitialListener implements InterstitialAdListener {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            reportShow(FacebookInterstitialAd.this);
            if (listener != null) {
                listener.onAdOpened();
            }
            recordShown(context,FacebookInterstitialAd.this);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // The reload runs before the close is reported and the listener is told, so a caller
            // reacting to onAdClosed already sees isLoading() true if the request went out.
            if (reloadOnClose) {
                load();
            }
            reportClose(FacebookInterstitialAd.this);
            if (listener != null) {
                listener.onAdClosed();
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            reportLoadError(FacebookInterstitialAd.this, adError.getErrorCode(), adError.getErrorMessage());
            loading = false;
            // retry a single time after a failed load
            if(retryCount<1){
                retryCount++;
                load();
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            reportLoadSuccess(FacebookInterstitialAd.this);
            retryCount = 0;
            loading = false;
        }

        @Override
        public void onAdClicked(Ad ad) {
            reportClick(FacebookInterstitialAd.this);
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        /**
         * Impressions are not reported here; reportShow and recordShown run in
         * onInterstitialDisplayed instead.
         */
        @Override
        public void onLoggingImpression(Ad ad) {

        }
    }

    @Override
    public JSONObject getConfig(){
        return AdJsonHelper.getAdConfig(this);
    }

}
