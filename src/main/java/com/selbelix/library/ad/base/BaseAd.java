/*
 * Defines the common ad contract and the shared show-limit logic used by the network wrappers.
 * Subclasses supply getConfig(), their platform name and their unit id. isAllowedByLimit reads
 * per-platform limits from that config and compares them with today's show records from AdUtils,
 * which recordShown updates after each show. Load success, show and click go to AdUtils.logEvent,
 * while close and load error go only to AdLogger.
 */
package com.selbelix.library.ad.base;

import android.content.Context;

import com.selbelix.library.ad.util.AdLogger;
import com.selbelix.library.ad.util.AdUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

public abstract class BaseAd {
    protected boolean testMode = false;
    protected String tag="BaseAd";
    public AdEventListener listener;
    protected Context context;
    private String placeName;

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }
    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public abstract String getPlatformName();

    public abstract String getAdUnitId();

    public abstract void load();

    public abstract boolean show();

    public abstract boolean isLoaded();

    public abstract boolean isLoading();

    public void reportLoadSuccess(BaseAd ad) {
        AdUtils.logEvent(context, "ad_0_load_succ",ad.getPlaceName(),ad.getPlatformName());
    }

    public void reportShow(BaseAd ad){
        AdUtils.logEvent(context, "ad_0_show",ad.getPlaceName(),ad.getPlatformName());
    }

    public void reportClose(BaseAd ad){
        AdLogger.log(tag,"event onCloseStat" + ".placeName=" + ad.getPlaceName() + " ,platform=" + ad.getPlatformName());
    }

    /**
     * Neither the error code nor the message is written; only place and platform appear in the log
     * line.
     */
    public void reportLoadError(BaseAd ad,int error,String msg) {
        AdLogger.log(tag,"event onLoadErrorStat" + ".placeName=" + ad.getPlaceName() + " ,platform=" + ad.getPlatformName());
    }

    public void reportClick(BaseAd ad){
        AdUtils.logEvent(context, "ad_0_click",ad.getPlaceName(),ad.getPlatformName());
    }

    public abstract JSONObject getConfig();

    /**
     * Loading is gated by the same test as showing, so no ad is even requested for a place that is
     * over its limit.
     */
    public boolean canShow(Context context,BaseAd ad){
        return isAllowedByLimit(context,ad);
    }

    /**
     * Allows the ad unless the config enables this platform, gives a non-negative
     * <place>_limit_time, and today's record for this platform and place exists. In that case it
     * blocks when <place>_show_time has reached the limit, and otherwise allows the ad only once
     * <place> seconds have passed since the stored time. Example: limit 3 with show_time 3 blocks;
     * limit 3, show_time 1, interval 60 and a last show 30 seconds ago blocks; a missing interval
     * key throws, is caught and allows.
     */
    public boolean isAllowedByLimit(Context context,BaseAd ad){
        if(getConfig()==null||getConfig().length()<=0){
            return true;
        }

        String platformName = AdUtils.getPlatformKey(ad);
        String placeName = ad.getPlaceName();

        JSONObject platform = getConfig().optJSONObject(platformName);

        // limits only apply to platforms enabled in the config
        if(platform==null||!platform.optBoolean("enable",false)){
            return true;
        }

        // A limit of 0 blocks every show once today's record for this place exists, since any
        // show_time is at least 0.
        int limitTime = platform.optInt(ad.getPlaceName()+"_limit_time",-1);

        if(limitTime<0){
            return true;
        }

        //隔日初始化频率限制
        JSONObject shownRecords = AdUtils.getShownRecords(context);
        if (shownRecords == null || shownRecords.length() <= 0 || !shownRecords.has(platformName)) {
            return true;
        }

        try {
            JSONObject adRecord = shownRecords.getJSONObject(platformName);

            if(!adRecord.has(placeName)){
                return true;
            }

            int date = adRecord.optInt("date");
            if(AdUtils.getToday()!=date){
                return true;
            }

            //频率限制
            int showTime = adRecord.optInt(ad.getPlaceName()+"_show_time",0);

            if(showTime>=limitTime){
                return false;
            }

            //时间间隔限制
            long lastShownTime = adRecord.getLong(placeName);

            int interval = platform.getInt(ad.getPlaceName());

            return AdUtils.isTimeElapsed(lastShownTime, Calendar.SECOND, interval);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    public void recordShown(Context context,BaseAd ad){
        AdUtils.saveShownRecord(context,ad);
    }

    @Override
    public String toString() {
        return "{\"placeName:\"" + placeName +
                ",\"platform:\"" + getPlatformName() +
                ",\"adId:\"" + getAdUnitId() +
                "}";
    }
}
