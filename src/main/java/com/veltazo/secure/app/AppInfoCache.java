/*
 * Process-wide holder of a list of AppInfo objects plus static loaded and enabled flags, created
 * once by getInstance and torn down by release. Callers fill it with setApps and mark it with
 * setLoaded. release empties the list, resets enabled to true and drops the instance, so the next
 * getInstance builds a new one.
 */
package com.veltazo.secure.app;

import android.content.Context;

import com.veltazo.lib.utils.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppInfoCache
{
    private static AppInfoCache instance;
    /**
     * Static, so release leaves it untouched and the next instance inherits its value.
     */
    private static boolean loaded = false;
    private static Boolean enabled = true;

    private Context context;
    private List<AppInfo> apps;

    /**
     * Double-checked creation; only the context from the first call is kept.
     */
    public static AppInfoCache getInstance(Context context){
        if (instance == null){
            synchronized (AppInfoCache.class){
                if (instance == null){
                    instance = new AppInfoCache(context);
                }
            }
        }
        return instance;
    }

    public static AppInfoCache peekInstance(){
        return instance;
    }

    public AppInfoCache(Context context){
        this.context = context;
        apps = new ArrayList<>();
    }

    /**
     * Stores the given list itself, so release later clears that same list object.
     */
    public void setApps(List<AppInfo> list){
        this.apps = list;
    }

    public List<AppInfo> getApps(){
        return apps;
    }

    public void setLoaded(boolean b){
        loaded = b;
    }

    public boolean isLoaded(){
        return loaded;
    }

    public static void setEnabled(boolean b){
        enabled = b;
    }

    public static boolean isEnabled(){
        return enabled;
    }

    public void release(){
        if (instance != null){
            if (apps != null) apps.clear();
            enabled = true;
            context = null;
            instance = null;
        }
    }
}
