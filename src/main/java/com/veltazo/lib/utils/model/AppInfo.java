/*
 * Immutable holder for an installed app's package name, display label and icon; AppListActivity
 * builds one per launchable package.
 */
package com.veltazo.lib.utils.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the lists show it.
 */
public class AppInfo {
    private String packageName;
    private CharSequence appName;
    private Drawable icon;

    /**
     * There are no setters, so the values passed here are the ones the getters return for the
     * object's whole life.
     */
    public AppInfo(String packageName, CharSequence appName, Drawable icon) {
        this.packageName = packageName;
        this.appName = appName;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public CharSequence getAppName() {
        return appName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
