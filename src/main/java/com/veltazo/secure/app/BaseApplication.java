/*
 * Abstract Application that counts started activities to detect when the whole app goes to the
 * background and comes back, and hands those moments to subclasses through onAppBackground and
 * onAppForeground. It also installs a process-wide uncaught-exception filter and sets up multidex
 * and the image loader. When ads are enabled it also initialises PrefsHelper.
 */
package com.veltazo.secure.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.storage.AppPrefs;
import com.veltazo.secure.util.PrefsHelper;

public abstract class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks
{
    /**
     * The handler in place before crashHandler, captured in onCreate; any exception not swallowed
     * is passed to it.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;
    // swallows a known Play services crash, forwards everything else
    private static Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            String stack = null;
            // Only the top stack frame is examined. A crash is dropped only when that frame
            // mentions com.google.android.gms and the message contains the quoted text.
            if (e != null && e.getStackTrace() != null && e.getStackTrace().length > 0){
                stack = e.getStackTrace()[0].toString();
            }
            if (!TextUtils.isEmpty(stack) && stack.contains("com.google.android.gms")){
                String message = e.getMessage();
                if (message != null && message.contains("Results have already been set")) return;
            }
            // When no earlier handler existed, every exception stops here without being passed on.
            if (defaultHandler != null) defaultHandler.uncaughtException(t, e);
        }
    };

    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped;
     * AppContext.isForeground reads it.
     */
    protected int activityCount;
    private boolean firstStart;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            // Must run in attachBaseContext, before code from secondary dex files is loaded.
            // A failure is logged and start-up goes on.
            MultiDex.install(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before initServices, so failures during initialisation also pass through the
        // filter.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        this.activityCount = 0;
        this.firstStart = true;
        initServices();

        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onTerminate() {
        unregisterActivityLifecycleCallbacks(this);
        super.onTerminate();
    }

    public abstract void onAppBackground(Activity activity);
    public abstract void onAppForeground(Activity activity);

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Foreground fires only on the step from 0 to 1, after the first launch, and only for
        // MainActivity. For example: launching MainActivity has count 0 and firstStart true, so no
        // call; pressing home drops the count to 0 and calls onAppBackground; returning finds
        // count 0 and firstStart false, so onAppForeground runs.
        if (this.activityCount == 0 && !firstStart && activity instanceof MainActivity) {
            onAppForeground(activity);
        }
        this.activityCount++;
        this.firstStart = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.activityCount--;
        // Moving between activities does not reach 0, because Android starts the next activity
        // before stopping the previous one.
        if (this.activityCount == 0) {
            onAppBackground(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private void initServices(){
        initImageLoader();
        // PrefsHelper is set up only when ads are enabled.
        if (AppPrefs.isAdEnabled(this)) {
            PrefsHelper.init(this);
        }
    }

    private void initImageLoader(){
        DisplayImageOptions options;
        try {
            // If building the options with disk caching throws, a memory-only set is used instead.
            options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        } catch (Exception e) {
            options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
        }

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheSize(10*1024*1024)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }
}
