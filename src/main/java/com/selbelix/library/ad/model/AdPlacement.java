package com.selbelix.library.ad.model;

import com.selbelix.library.ad.base.BaseAd;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad placement of the configuration: its tag, whether it is enabled, and the ads made for it.
 */
public class AdPlacement {
    private String tag;
    private boolean enable;
    private List<BaseAd> ads = new ArrayList<>();

    public AdPlacement(String tag, boolean enable) {
        this.tag = tag;
        this.enable = enable;
    }

    public String getTag() {
        return tag;
    }

    public boolean isEnable() {
        return enable;
    }

    public List<BaseAd> getAds() {
        return ads;
    }
}
