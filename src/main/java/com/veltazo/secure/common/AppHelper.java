package com.veltazo.secure.common;

import android.content.Context;

import com.veltazo.secure.app.AppEventTracker;

/**
 * What the app does when the person accepts the privacy terms on the splash.
 */
public class AppHelper {

    public static void onGdprAccepted(Context context) {
        AppEventTracker.logEvent(context, "app_0_gdpr_accept", null);
    }
}
