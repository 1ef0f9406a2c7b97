/*
 * Wraps a Google Mobile Ads interstitial in the BaseAd contract. load() asks BaseAd.canShow before
 * it sends a request. show() displays the ad only when it is loaded and still inside the
 * shown-count and interval limits. An inner AdListener turns SDK callbacks into BaseAd reports and
 * AdEventListener calls. The loading flag is set by load() and cleared by the load callbacks or by
 * a request that throws. recordShown runs when the ad opens, so later limit checks count that
 * show, and a failed load is retried once.
 */
package com.selbelix.library.ad.admob;

import android.content.Context;
import android.support.annotation.RequiresPermission;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selbelix.library.ad.AdJsonHelper;
import com.selbelix.library.ad.base.BaseAd;

import org.json.JSONObject;

public class AdmobInterstitialAd extends BaseAd {
    private InterstitialAd interstitialAd;
    private String adUnitId;
    /**
     * True from a sent request until onAdLoaded or onAdFailedToLoad; left false when canShow
     * refuses or the request throws.
     */
    private boolean loading = false;
    /**
     * Counts failed loads since the last success; onAdFailedToLoad retries only while it is 0, and
     * only onAdLoaded sets it back, so after a failure and a failed retry no more retries run
     * until some load succeeds.
     */
    private int retryCount = 0;
    private boolean reloadOnClose;

    public AdmobInterstitialAd(Context context, String adUnitId,boolean reloadOnClose){
        this.context=context;
        this.interstitialAd = new InterstitialAd(context);
        this.interstitialAd.setAdUnitId(adUnitId);
        this.interstitialAd.setAdListener(new AdmobInterstitialListener());
        this.adUnitId = adUnitId;
        this.reloadOnClose=reloadOnClose;
    }

    @Override
    public String getPlatformName(){
        return "full_admob";
    }

    @Override
    public String getAdUnitId(){
        return adUnitId;
    }


    @Override
    @RequiresPermission("android.permission.INTERNET")
    public void load(){
        try {
            if(canShow(context,this)) {
                loading = true;
                AdRequest.Builder builder = new AdRequest.Builder();
                if (testMode) {
                    builder.addTestDevice("127B570D18CE5DD5E18BDB79C4789539");
                    builder.addTestDevice("5D3966C31C41DABE83624A1B287B2565");
                    builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                }
                interstitialAd.loadAd(builder.build());
            } else {
                loading = false;
            }
        } catch (Exception e){
            e.printStackTrace();
            loading = false;
        }
    }

    @Override
    public boolean show(){
        // A false result covers an unloaded ad, a limit block and an SDK exception alike.
        boolean shown = false;
        try {
            if ((this.interstitialAd.isLoaded()) && isAllowedByLimit(context,this)) {
                this.interstitialAd.show();
                shown = true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return shown;
    }

    @Override
    public boolean isLoaded(){
        return interstitialAd.isLoaded();
    }

    @Override
    public boolean isLoading(){
        return loading;
    }

    private class AdmobInterstitialListener extends AdListener {
        @Override
        public void onAdClosed(){
            reportClose(AdmobInterstitialAd.this);
            // The reload goes through canShow, so it sends nothing while the show limit or
            // interval still blocks this place.
            if (reloadOnClose) {
                load();
            }
            if (listener != null) {
                listener.onAdClosed();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            reportLoadError(AdmobInterstitialAd.this, errorCode, "admob_full_error");
            loading = false;
            // retry a single time after a failed load
            if(retryCount<1){
                retryCount++;
                load();
            }
        }

        @Override
        public void onAdLeftApplication(){
            reportClick(AdmobInterstitialAd.this);
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdOpened(){
            reportShow(AdmobInterstitialAd.this);
            if (listener != null) {
                listener.onAdOpened();
            }
            // Stores the show only after the SDK reports the ad opened; this record is what
            // isAllowedByLimit counts for later loads and shows.
            recordShown(context,AdmobInterstitialAd.this);
        }

        @Override
        public void onAdLoaded() {
            reportLoadSuccess(AdmobInterstitialAd.this);
            retryCount = 0;
            loading = false;
        }
    }

    @Override
    public JSONObject getConfig(){
        return AdJsonHelper.getAdConfig(this);
    }

}
