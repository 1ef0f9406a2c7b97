package com.veltazo.secure.helper;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.selbelix.library.ad.AdJsonHelper;
import com.selbelix.library.ad.base.AdEventListener;
import com.veltazo.secure.activity.ShareActivity;
import com.veltazo.secure.storage.AppPrefs;

/**
 * When an interstitial comes before a page, and when the invite is offered after a connect.
 */
public class InterstitialPolicy {
    private static final int MAX_CONNECT_SECONDS = 10;
    private static final long INVITE_INTERVAL = 3 * 24 * 60 * 60 * 1000L;

    /**
     * Opens the page, after adPlace's interstitial has closed when one is ready.
     */
    public static void startPage(final Context context, String page, String adPlace, @StringRes int title) {
        final Intent intent;
        if (TextUtils.equals(page, "share")) {
            intent = new Intent(context, ShareActivity.class).putExtra("title", title);
        } else {
            return;
        }

        boolean shown = AdJsonHelper.showAd(adPlace, null, new AdEventListener() {
            @Override
            public void onAdClosed() {
                context.startActivity(intent);
            }
        });
        if (!shown) {
            context.startActivity(intent);
        }
    }

    /**
     * True after a quick connect (at most 10 s) when the invite was never shown or last shown
     * more than 3 days ago.
     */
    public static boolean shouldShowInvite(Context context, int connectionTime) {
        if (connectionTime > MAX_CONNECT_SECONDS) {
            return false;
        }
        long last = AppPrefs.getInviteShownTime(context);
        return last <= 0 || System.currentTimeMillis() - last > INVITE_INTERVAL;
    }
}
