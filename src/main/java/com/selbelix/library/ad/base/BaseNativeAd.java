package com.selbelix.library.ad.base;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Base of the native ads: the assets a loaded ad fills in, and the view it is bound to.
 */
public abstract class BaseNativeAd extends BaseAd {
    protected String title;
    protected String body;
    protected String callToAction;
    protected String iconUrl;
    protected String coverUrl;
    protected Bitmap iconBitmap;
    protected Bitmap coverBitmap;
    protected float rating;

    public abstract void bindView(View view);

    public abstract void unregisterView();

    public View getAdChoicesView() {
        return null;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return body;
    }

    public String getAction() {
        return callToAction;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return coverUrl;
    }
}
