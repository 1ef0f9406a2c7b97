package com.veltazo.secure.app.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.selbelix.library.ad.AdJsonHelper;
import com.veltazo.secure.R;
import com.veltazo.secure.ad.AdHelper;
import com.veltazo.secure.storage.AppPrefs;

/**
 * Base of the app's screens: the context and main-thread handler, click and toast helpers, the
 * pause state, a first-load hook, and the back arrow of a screen's toolbar.
 */
public class BaseActivity extends AppCompatActivity {
    protected Context context = this;
    protected Handler handler = new Handler(Looper.getMainLooper());

    private AdHelper adHelper;
    private boolean paused = false;
    private boolean firstLoaded = false;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // a screen without the drawer goes back through its toolbar's arrow
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && !isDrawerEnabled()) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (!firstLoaded) {
            firstLoaded = true;
            onFirstLoad();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Called once, on the first onResume.
     */
    public void onFirstLoad() {
    }

    public boolean isPaused() {
        return paused;
    }

    protected boolean isDrawerEnabled() {
        return false;
    }

    public boolean isActivityFinished() {
        return isFinishing() || isDestroyed();
    }

    public void setListeners(View.OnClickListener listener, View... views) {
        for (View view : views) {
            if (view != null) view.setOnClickListener(listener);
        }
    }

    public void showMessage(@StringRes int resId, boolean longDuration) {
        Toast.makeText(context, resId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public AdHelper getAdHelper() {
        if (adHelper == null) {
            adHelper = new AdHelper(context);
        }
        return adHelper;
    }

    /**
     * Loads the connect and disconnect ads, once the person has given consent.
     */
    public void loadAds() {
        if (AppPrefs.isGdprAccepted(context)) {
            AdJsonHelper.loadAd(context, "vpn_conn_succ");
            AdJsonHelper.loadAd(context, "vpn_disconnect");
        }
    }
}
