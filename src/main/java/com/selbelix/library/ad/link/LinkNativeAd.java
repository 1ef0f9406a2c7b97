/*
 * A native ad whose content comes from its own configuration entry instead of a network fetch, so
 * load completes at once. Load copies the texts and URLs into the base fields, marks the ad loaded
 * and tells the listener. The ad cannot be shown on its own, because show returns false. Instead
 * bindView attaches a click handler to a host view, which reports the click, tells the listener
 * and opens the click URL; unregisterView removes that handler.
 */
package com.selbelix.library.ad.link;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.selbelix.library.ad.AdJsonHelper;
import com.selbelix.library.ad.base.BaseNativeAd;

import org.json.JSONObject;

/**
 * House native ad made from its configuration entry: texts, icon and image URLs, and the URL a
 * click opens.
 */
public class LinkNativeAd extends BaseNativeAd {
    private JSONObject entry;
    private String clickUrl;
    /**
     * Turns true on the first load and never resets.
     */
    private boolean loaded = false;
    /**
     * Kept so that unregisterView clears the listener of exactly the view bound last.
     */
    private View boundView;

    public LinkNativeAd(Context context, JSONObject entry) {
        this.context = context;
        this.entry = entry;
    }

    @Override
    public String getPlatformName() {
        return "native_link";
    }

    @Override
    public String getAdUnitId() {
        return entry.optString("id");
    }

    @Override
    public void load() {
        // Missing texts become "", never null, while the three URL fields below stay null when
        // absent.
        title = entry.optString("title");
        body = entry.optString("desc");
        callToAction = entry.optString("action");
        iconUrl = entry.optString("icon", null);
        coverUrl = entry.optString("image", null);
        clickUrl = entry.optString("click", null);
        loaded = true;
        reportLoadSuccess(this);
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isLoading() {
        // Load has no asynchronous step, so this ad is never in a loading state.
        return false;
    }

    /**
     * A click on the view reports the click and opens the click URL.
     */
    @Override
    public void bindView(View view) {
        boundView = view;
        // Each bind counts as a show.
        reportShow(this);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(LinkNativeAd.this);
                if (listener != null) {
                    listener.onAdClicked();
                }
                try {
                    // A null click URL makes Uri.parse throw, and a URL no app can open also
                    // throws; both end in the catch below. The NEW_TASK flag lets startActivity
                    // work when the view's context is not an Activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void unregisterView() {
        if (boundView != null) {
            boundView.setOnClickListener(null);
            boundView = null;
        }
    }

    public String getClickUrl() {
        return clickUrl;
    }

    @Override
    public JSONObject getConfig() {
        // The cap comes from the shared "limits" object, not from this ad's entry.
        return AdJsonHelper.getAdConfig(this);
    }
}
