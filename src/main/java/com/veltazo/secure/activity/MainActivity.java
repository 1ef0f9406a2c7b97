/*
 * Main screen of the VPN client. It hosts the drawer menu, the connection status view, the country
 * icon and an optional splash overlay, and it follows VpnManager through a listener that is added
 * in onCreate and removed in onDestroy. State changes drive the status view, failure counters,
 * analytics events and the dialogs for disconnect, rating, update and P2P warnings. Activity
 * results use three request codes: 19 for VPN permission, 18 for the server list and 1001 for the
 * app list; each leads to a connect or a restart. The splashShowing and disconnecting flags are
 * shared across lifecycle callbacks and decide when the status view is refreshed and when an
 * update check may run.
 */
package com.veltazo.secure.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.firebase.FirebaseApp;
import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.AdJsonHelper;
import com.selbelix.library.ad.admob.AdmobNativeAd;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.utils.AppUtil;
import com.veltazo.lib.utils.BaseTask;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.Log;
import com.veltazo.lib.utils.NetUtil;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.app.base.BaseActivity;
import com.veltazo.secure.app.AppContext;
import com.veltazo.secure.app.AppEventTracker;
import com.veltazo.secure.app.AppInfoCache;
import com.veltazo.secure.helper.DialogUtils;
import com.veltazo.secure.helper.StatsTracker;
import com.veltazo.secure.helper.ConnectAdLimiter;
import com.veltazo.secure.helper.InterstitialPolicy;
import com.veltazo.secure.storage.AppPrefs;
import com.veltazo.secure.fragment.SplashFragment;
import com.veltazo.secure.model.RateInfo;
import com.veltazo.secure.net.response.CheckUpdateResponse;
import com.veltazo.secure.net.task.CheckUpdateThread;
import com.veltazo.secure.receiver.SignalReceiver;
import com.veltazo.secure.service.AppService;
import com.veltazo.secure.view.VpnStatusView;
import com.veltazo.secure.view.ad.DisconnectNativeAd;
import com.veltazo.secure.view.dialog.AdDialog;
import com.veltazo.secure.view.dialog.LoadingDialog;
import com.veltazo.secure.view.dialog.RateDialog;
import com.veltazo.secure.view.dialog.UpdateDialog;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.VpnState;
import com.veltazo.secure.vpn.listener.VpnStateListener;
import com.veltazo.secure.vpn.model.VpnServer;

import java.io.File;
import java.util.Locale;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private VpnManager vpnManager;
    private VpnStatusView vpnStatusView;

    /**
     * Set in onPause only while the rate dialog is showing; onResume compares it with the current
     * time to decide whether the user stayed away long enough to count as having rated.
     */
    private long pauseTime = 0;
    /**
     * Counts FAIL states seen while the network was connected; slowFailCount counts those seen
     * without a network. onDisconnected reports each non-zero count and resets it to 0.
     */
    private int fastFailCount = 0;
    private int slowFailCount = 0;

    /**
     * True from onCreate when AppInfoCache is enabled, and false again after the first onPause or
     * hideSplash. While it is true, onResume skips the server-area refresh, and onFirstLoad and
     * checkForUpdate defer their work until hideSplash runs.
     */
    private boolean splashShowing = false;
    private FrameLayout splashLayout;
    private SplashFragment splashFragment;
    private MaterialIntroView introView;

    private ConnectAdLimiter rateManager;
    /**
     * Set by the star listener when the clicked type equals the configured rate type; onResume
     * consumes it and always resets it to false.
     */
    public boolean needRate = false;

    private RelativeLayout settingMenu;
    private RelativeLayout rateMenu;
    private RelativeLayout feedbackMenu;
    private RelativeLayout shareMenu;
    private RelativeLayout faqMenu;
    private RelativeLayout vpnSettingMenu;

    private ImageView countryIcon;
    /**
     * Cached screen centre of the country icon; a value of 0 or less means it has not been
     * measured yet, so the getter measures again.
     */
    private float iconCenterX = 0;
    private float iconCenterY = 0;
    private View topDivider;

    private RateDialog rateDialog;
    private UpdateDialog updateDialog;
    private LoadingDialog infoDialog;
    /**
     * disconnectDialog is built once and reused for cancelling an in-progress connection;
     * disconnectAdDialog is discarded and rebuilt on every disconnect click so it can carry a
     * freshly loaded ad.
     */
    private AdDialog disconnectDialog;
    private AdDialog disconnectAdDialog;
    private MainReceiver updateReceiver;

    /**
     * True while restartVpnIfConnected is tearing the tunnel down and false once reconnectVpn
     * runs; while it is true, onResume leaves the server area and detail views untouched so the
     * restart animation is not overwritten.
     */
    private boolean disconnecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Ads load only when the preference allows it; onGdprAccepted repeats the same check once
        // consent arrives later.
        if (AppPrefs.isAdEnabled(this)) loadAds();

        // onStart clears this flag right away, so the splash appears only for the first creation
        // after the flag was set and not on later recreations.
        if (AppInfoCache.isEnabled()) {
            splashShowing = true;
            showSplash();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // The listener added here must be removed in onDestroy, or the manager keeps delivering
        // callbacks to a destroyed activity.
        vpnManager = VpnManager.peekInstance();
        vpnManager.addListener(vpnListener);

        // A SecurityException from startService is only logged, so the screen still opens without
        // the background service.
        try {
            startService(new Intent(context, AppService.class));
        } catch (SecurityException e) {
            Log.printException(e);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Replaces the toggle's default arrow with a white one so it stands out on the toolbar.
        DrawerArrowDrawable arrowDrawable = new DrawerArrowDrawable(context);
        arrowDrawable.setColor(ContextCompat.getColor(context, R.color.color_white));
        toggle.setDrawerArrowDrawable(arrowDrawable);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        vpnStatusView = findViewById(R.id.vpn_status_view);

        settingMenu = findViewById(R.id.menu_setting);
        rateMenu = findViewById(R.id.menu_rate);
        feedbackMenu = findViewById(R.id.menu_feed);
        shareMenu = findViewById(R.id.menu_share);
        faqMenu = findViewById(R.id.menu_faq);
        vpnSettingMenu = findViewById(R.id.menu_vpn_setting);

        countryIcon = findViewById(R.id.icon_country);
        topDivider = findViewById(R.id.top_divider);

        // onClick tells these views apart by identity, so any view added here also needs its own
        // branch there.
        setListeners(this,
                settingMenu, rateMenu, feedbackMenu, shareMenu, faqMenu, vpnSettingMenu, countryIcon);

        updateCountryFlag();

        // Because this receiver is registered with a broadcast permission, it is only delivered
        // intents whose sender holds AppContext.BROADCAST_PERMISSION. It handles two actions: the
        // update result and the operation request.
        if (updateReceiver == null) {
            updateReceiver = new MainReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(CheckUpdateThread.class.getName());
        filter.addAction("handler_operation_on_mainactivity");
        registerReceiver(updateReceiver, filter, AppContext.BROADCAST_PERMISSION, null);

        // The limiter is initialised only when its preference is on; getRateManager builds its own
        // instance lazily and does not reuse this one.
        if (AppPrefs.isLimiterEnabled(context)) {
            new ConnectAdLimiter(context).init();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (AppInfoCache.isEnabled()) AppInfoCache.setEnabled(false);

        // This null guard is repeated in every lifecycle method so that each of them works even if
        // the view field has not been assigned yet.
        if (vpnStatusView == null)
            vpnStatusView = findViewById(R.id.vpn_status_view);
        vpnStatusView.resumeClock();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (vpnStatusView == null)
            vpnStatusView = findViewById(R.id.vpn_status_view);

        // After any pause splashShowing is false, so every resume except the first one behind a
        // splash refreshes the server area without forcing it.
        if (!splashShowing) {
            AppPrefs.setBackground(context, false);
            if (!disconnecting) vpnStatusView.refreshServerArea(false);
        }

        // vpnStatus is null until the first onStateChanged call, so on an early resume a
        // connected-or-idle manager does not match it and its state is set to CONNECTED. When the
        // two match, only the detail views are refreshed, and only if no restart is in progress.
        if (vpnManager.isConnectedOrIdle()) {
            if (vpnManager.getState() != vpnStatus) {
                vpnManager.setState(VpnState.CONNECTED);
            } else {
                if (!disconnecting) {
                    vpnStatusView.updateDetailViews();
                }
            }
        }

        vpnStatusView.resumeAnimations();

        // Worked example: paused at 100 000 ms and resumed at 112 000 ms gives 12 s, which is
        // above 10, so the rating is saved. Integer division turns 10 900 ms into 10, which does
        // not count. The dialog is dismissed on resume in every case.
        if (rateDialog != null && rateDialog.isShowing()) {
            if (needRate && pauseTime > 0) {
                RateInfo rateInfo = getRateManager().getRateInfo();
                // counts as rated only after more than 10 seconds away
                if ((System.currentTimeMillis() - pauseTime) / 1000 > 10) {
                    rateInfo.had_rate = true;
                    rateInfo.rate_date = System.currentTimeMillis();
                    getRateManager().saveRateInfo(rateInfo);
                }
            }
            needRate = false;

            DialogUtils.dismiss(context, rateDialog);
        }

        // The loaded flag is cleared here on every resume and set again in onDestroy.
        AppInfoCache.peekInstance().setLoaded(false);

        // Preloads the ad for the connect-success placement once a connection has succeeded
        // before.
        if (AppPrefs.isConnectSucceeded(getApplicationContext())) {
            AdJsonHelper.loadAd(context, "vpn_conn_succ");
        }

        // The rate menu appears only when ads are enabled, at least one Firebase app is
        // initialised and the remote ad config allows rating; otherwise it is hidden.
        if (AppPrefs.isAdEnabled(context) && !FirebaseApp.getApps(this).isEmpty()
                && AdConfigManager.getInstance().isRateEnabled()) {
            ViewUtil.showView(rateMenu);
        } else {
            ViewUtil.hideView(rateMenu);
        }

        DialogUtils.dismiss(context, infoDialog);

        // The per-app VPN settings menu and its divider are shown only on API 21 and above and are
        // hidden on older systems.
        if (AppUtil.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            ViewUtil.showView(vpnSettingMenu);
            ViewUtil.showView(topDivider);
        } else {
            ViewUtil.hideView(vpnSettingMenu);
            ViewUtil.hideView(topDivider);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing this flag here means the next onResume refreshes normally, even if hideSplash
        // was never called.
        splashShowing = false;

        if (vpnStatusView == null)
            vpnStatusView = findViewById(R.id.vpn_status_view);
        vpnStatusView.stopArrowAnimations();

        // pauseTime is recorded only when the rate dialog is visible, which is the only case in
        // which onResume reads it.
        if (isRateDialogShowing()) {
            pauseTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (vpnStatusView == null)
            vpnStatusView = findViewById(R.id.vpn_status_view);
        vpnStatusView.stopClock();
    }

    @Override
    protected void onDestroy() {
        // Errors from unregistering, such as the IllegalArgumentException thrown for a receiver
        // that is not registered, are ignored so the rest of teardown still runs.
        if (updateReceiver != null) {
            try {
                unregisterReceiver(updateReceiver);
            } catch (Throwable e) {
            }
            updateReceiver = null;
        }

        AppInfoCache.peekInstance().setLoaded(true);

        dismissUpdateDialog();

        // The listener is removed before super.onDestroy so that no VPN callback reaches views
        // that are being torn down.
        vpnManager.removeListener(vpnListener);

        super.onDestroy();
    }

    @Override
    public void onFirstLoad() {
        // When the splash is not showing, the status view refresh and update check run here;
        // otherwise hideSplash runs them once the splash closes. The referrer is processed only
        // after a registration response has been stored.
        super.onFirstLoad();

        AppEventTracker.trackAppOpen(context);

        if (!splashShowing) {
            refreshVpnStatusView();
            checkForUpdate();
        }

        if (AppPrefs.getRegisterResponse(context) != null) {
            handleReferrer();
            AppPrefs.init(context.getApplicationContext());
        }
    }

    public void onGdprAccepted() {
        if (AppPrefs.isAdEnabled(context)) loadAds();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 19 is the system VPN permission prompt, and approval connects. Code 18 is the
        // server list: a tunnel that is up is restarted, otherwise a fresh connect starts. Code
        // 1001 is the app list: only an active tunnel is restarted and nothing new is connected.
        // Any other code, or any result other than RESULT_OK, goes to super.
        if (requestCode == 19 && resultCode == RESULT_OK) {
            vpnManager.connect();
        } else if (requestCode == 18 &&
                resultCode == RESULT_OK) {
            vpnStatusView.stopArrows();

            if (!restartVpnIfConnected()) {
                reconnectVpn();
            }
        } else if (requestCode == 1001 &&
                resultCode == RESULT_OK) {
            vpnStatusView.stopArrows();

            restartVpnIfConnected();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == settingMenu) {
            startActivity(new Intent(context, SettingActivity.class));
        } else if (v == rateMenu) {
            showRateDialog(1);
        } else if (v == shareMenu) {
            startActivity(new Intent(context, ShareActivity.class));
        } else if (v == feedbackMenu) {
            startActivity(new Intent(context, FeedBackActivity.class));
        } else if (v == faqMenu) {
            startActivity(new Intent(context, FaqActivity.class));
        } else if (v == vpnSettingMenu) {
            AppPrefs.setAppListVisited(context, true);
            startActivityForResult(new Intent(context, AppListActivity.class),
                    1001);

            AppEventTracker.trackVpnSettingClick(context);
        } else if (v == countryIcon) {
            onCountryIconClick();
        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
    }

    @Override
    protected boolean isDrawerEnabled() {
        return true;
    }

    /**
     * Last state delivered to onStateChanged; onResume compares it with the manager's current
     * state.
     */
    private VpnState vpnStatus;
    private VpnStateListener vpnListener = new VpnStateListener() {
        @Override
        public void onRequestPermission() {
            try {
                // A NullPointerException during the permission request is shown as the device
                // lacking VPN support; requestVpnPermission handles other exceptions itself.
                requestVpnPermission();
            } catch (NullPointerException e) {
                showMessage(R.string.no_vpn_support_system, true);
            }
        }

        @Override
        public void onServicesInvalid() {
            Toast.makeText(context,
                    R.string.label_services_invalid,
                    Toast.LENGTH_LONG).show();
            // Starts the refresh arrow, the same cue used for failures that happen while online.
            vpnStatusView.startRefreshArrowAnimation();
        }

        @Override
        public void onStartConnect() {
            AppEventTracker.trackStartConnect(context, vpnManager.isPingTestNeeded());

            // Drops every pending callback on the shared handler, including the delayed idle and
            // reconnect runnables posted by restartVpnIfConnected and reconnectVpn, so a new
            // connection is not disturbed by older scheduled steps.
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onShowCancelDialog() {
            // Built lazily once with the default layout. Confirm stops the attempt into the IDLE
            // state and resets the dash; cancel only closes the dialog.
            if (disconnectDialog == null) {
                disconnectDialog = new AdDialog(context);

                DisconnectNativeAd disconnAd = new DisconnectNativeAd(context);
                disconnAd.showDefault();
                disconnAd.setOnBtnClickListener(new DisconnectNativeAd.OnBtnClickListener() {
                    @Override
                    public void onConfirm() {
                        DialogUtils.dismiss(context, disconnectDialog);

                        vpnStatusView.resetDash();
                        vpnManager.disconnect(VpnState.IDLE);
                        vpnStatusView.showServerArea(false);
                    }

                    @Override
                    public void onCancel() {
                        DialogUtils.dismiss(context, disconnectDialog);
                    }
                });
                disconnectDialog.setAdView(disconnAd);
            }

            DialogUtils.show(context, disconnectDialog);
        }

        @Override
        public void onVpnPrepared() {

        }

        @Override
        public void onConnected() {
            // Stores the connected server with the current time, then starts the stats tracker
            // unless stats are disabled.
            AppPrefs.saveConnectedServer(context, vpnManager.getCurrentServer(),
                    System.currentTimeMillis(), false);
            if (!AppPrefs.isStatsDisabled(context)) StatsTracker.getInstance().start(context);
        }

        @Override
        public void onDisconnected(VpnServer server) {
            AppEventTracker.trackDisconnect(context, vpnManager.getConnectDuration(),
                    vpnManager.getConnectAttempts(),
                    vpnManager.isPingTestNeeded());

            // Each counter is reported only when non-zero and then reset to 0, so each disconnect
            // reports just the failures since the previous one.
            if (fastFailCount > 0) {
                AppEventTracker.trackFastFail(context, fastFailCount);
                fastFailCount = 0;
            }

            // A non-zero pending count is reported, and the prepared flag is cleared so that the
            // next connection prepares again.
            if (vpnManager.getPendingCount() > 0) {
                AppEventTracker.trackPendingCount(context, vpnManager.getPendingCount());
                vpnManager.setPrepared(false);
            }

            if (slowFailCount > 0) {
                AppEventTracker.trackSlowFail(context, slowFailCount);
                slowFailCount = 0;
            }

            // Preloads the disconnect ad so that the next onDisconnectClick may find one ready.
            AdJsonHelper.loadAd(context, "vpn_disconnect");
        }

        @Override
        public void onDisconnectClick() {
            // The previous dialog is dismissed and dropped so that every click builds a new one
            // around whichever ad is ready now.
            DialogUtils.dismiss(context, disconnectAdDialog);
            disconnectAdDialog = null;

            try {
                final BaseNativeAd loadedAd = getAdHelper().getNativeAd("vpn_disconnect");
                // The ad is shown only if canShow allows it; recordShown is called before the
                // dialog is built so that the show is counted against the ad's own limits.
                if (loadedAd != null && loadedAd.canShow(context, loadedAd)) {
                    loadedAd.recordShown(context, loadedAd);

                    disconnectAdDialog = new AdDialog(context);

                    DisconnectNativeAd nativeAd;

                    // For the AdMob type, the DisconnectNativeAd is found inside an inflated
                    // native content ad layout and the whole layout becomes the dialog's view;
                    // other platforms use a standalone DisconnectNativeAd.
                    if (loadedAd instanceof AdmobNativeAd) {
                        NativeContentAdView adView = (NativeContentAdView) View.inflate(context,
                                R.layout.dialog_admob_native_content, null);
                        nativeAd = adView.findViewById(R.id.native_ad_view);

                        getAdHelper().bindNativeContentAd(adView, loadedAd);

                        loadedAd.bindView(adView);

                        disconnectAdDialog.setAdView(adView);
                    } else {
                        nativeAd = new DisconnectNativeAd(context);

                        getAdHelper().bindDisconnectAd(nativeAd, loadedAd);

                        disconnectAdDialog.setAdView(nativeAd);
                    }

                    // Both branches share the same bundle, source name and button listener, so
                    // confirming disconnects the same way whichever ad type was used.
                    nativeAd.setBundle(getAdHelper().buildAdBundle(loadedAd));
                    nativeAd.setSource(loadedAd.getPlatformName());
                    nativeAd.setOnBtnClickListener(disconnectAdListener);

                    disconnectAdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Unregisters the ad's view when the dialog closes, whether the user
                            // confirmed or cancelled.
                            loadedAd.unregisterView();
                        }
                    });
                } else {
                    AppEventTracker.trackAdNotShown(context, "vpn_disconnect");
                }
            } catch (Exception e) {
                // Any failure while building the ad dialog sets it to null, so the plain fallback
                // below is used instead.
                e.printStackTrace();
                disconnectAdDialog = null;
            }

            if (disconnectAdDialog == null) {
                // no ad available: show the plain disconnect dialog
                disconnectAdDialog = new AdDialog(context);

                DisconnectNativeAd disconnAd = new DisconnectNativeAd(context);
                disconnAd.showDefault();
                disconnAd.setOnBtnClickListener(disconnectAdListener);
                disconnectAdDialog.setAdView(disconnAd);
            }

            DialogUtils.show(context, disconnectAdDialog);
        }

        @Override
        public void onVpnStopped() {
        }

        @Override
        public void onButtonEnabled(boolean enabled) {
            vpnStatusView.setButtonEnabled(enabled);
        }

        @Override
        public void onStateChanged(VpnState status) {
            vpnStatus = status;

            // During CONNECTING with ping enabled the status view is not updated; every other
            // combination of state and ping setting updates it.
            if (!vpnManager.isPingEnabled() || status != VpnState.CONNECTING) {
                vpnStatusView.updateStatus(false);
            }

            if (status == VpnState.CONNECTING) {
                // The country icon is disabled and dimmed while connecting so the server cannot be
                // changed mid-attempt; onCountryIconClick checks isConnecting as a second guard.
                ViewUtil.disableView(countryIcon);
                countryIcon.setAlpha(0.5f);
            } else {
                ViewUtil.enableView(countryIcon);
                countryIcon.setAlpha(1f);

                // A FAIL with the network up counts as a fast failure and shows the refresh arrow;
                // without a network it counts as a slow failure and shows the retry arrow.
                if (status == VpnState.FAIL) {
                    if (NetUtil.isNetConnected(context)) {
                        fastFailCount++;
                        vpnStatusView.startRefreshArrowAnimation();
                    } else {
                        slowFailCount++;
                        vpnStatusView.startRetryArrowAnimation();
                    }
                }
            }
        }

        @Override
        public void onServerChanged(VpnServer server) {
            updateCountryFlag();
        }

        @Override
        public void onServerTested(VpnServer server) {
        }

        @Override
        public void onProgressSpeedChanged(boolean enabled) {
            // A faster progress cycle of 1000 ms is used when enabled, and 30000 ms otherwise.
            int duration = enabled ? 1000 : 30000;
            vpnStatusView.setProgressDuration(duration);
        }

        @Override
        public void onP2pWarning() {
            // In auto mode the icon is switched back to the fast-servers image whenever the
            // warning appears.
            if (vpnManager.getConnectMode() ==
                    VpnManager.MODE_AUTO) {
                countryIcon.setImageResource(
                        R.drawable.icon_fast_servers);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.tip_tips);
            builder.setMessage(R.string.tip_p2p_waring);
            builder.setPositiveButton(R.string.tip_about_dmca,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opening the page can fail, for example with
                            // ActivityNotFoundException when no app handles ACTION_VIEW, so the
                            // error is caught and the dialog stays usable.
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "https://en.wikipedia.org/wiki/Digital_Millennium_Copyright_Act"));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            builder.setNegativeButton(R.string.label_ok, null);

            AlertDialog dialog = builder.create();
            DialogUtils.show(context, dialog);
            // The button exists only after the dialog is shown, which is why this lookup comes
            // after DialogUtils.show and checks for null.
            Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (btnPositive != null) {
                btnPositive.setAllCaps(false);
            }
        }

        @Override
        public void onResetProgress() {
            // This callback can arrive after the activity finishes, so the view is touched only
            // while it is still alive.
            if (!isActivityFinished()) {
                vpnStatusView.resetDashProgress();
            }
        }
    };

    private DisconnectNativeAd.OnBtnClickListener disconnectAdListener = new DisconnectNativeAd.OnBtnClickListener() {
        @Override
        public void onConfirm() {
            DialogUtils.dismiss(context, disconnectAdDialog);

            // Traffic events are sent only when a start time is stored and at least one whole
            // second has passed. Example: a start 90 500 ms ago gives 90 s, and two stat entries
            // of 300 and 200 are summed to 500. The real traffic total is sent only when it is
            // positive.
            long[] flows = SignalHelper.getInstance().getStat();
            long connectTime = AppPrefs.getConnectStartTime(context);
            if (connectTime > 0) {
                int connDuration = (int) ((System.currentTimeMillis() - connectTime) / 1000);
                if (connDuration > 0) {
                    long flow = 0;
                    if (flows != null && flows.length >= 2) {
                        flow += flows[0] + flows[1];
                    }

                    AppEventTracker.trackConnectFlow(context,
                            connDuration, flow);

                    final long realFlow = vpnManager.getTrafficTotal();
                    if (realFlow > 0) {
                        AppEventTracker.trackRealFlow(context, connDuration, realFlow);
                    }
                }
            }

            // The clock is cleared before the tunnel stops so that the status view does not keep
            // counting.
            vpnStatusView.setConnectTime(null);
            vpnManager.stopVpn();

            // Any error from stopping the stats tracker is swallowed so the server area still
            // refreshes below.
            if (!AppPrefs.isStatsDisabled(context)) {
                try {
                    StatsTracker.getInstance().stop();
                } catch (Throwable e) {

                }
            }

            vpnStatusView.showServerArea(false);
        }

        @Override
        public void onCancel() {
            DialogUtils.dismiss(context, disconnectAdDialog);
        }
    };

    private RateDialog.StarClickListener rateClickListener = new RateDialog.StarClickListener() {
        @Override
        public void onStarClick(int type, int stars) {
            // needRate becomes true only for the configured rate type; onResume then decides
            // whether enough time has passed to save the rating.
            needRate = type ==
                    AdConfigManager.getInstance().getRateType();
            getRateManager().onRateClick(type);

            AppEventTracker.trackRateClick(context, stars,
                    type);
        }
    };

    private boolean restartVpnIfConnected() {
        // Returns true when a restart was started and false when nothing was connected or idle, in
        // which case the caller for code 18 connects from scratch.
        boolean restarting = false;
        if (vpnManager.isConnectedOrIdle()) {
            restarting = true;
            disconnecting = true;
            // After 400 ms the idle state is shown, but only if the manager is still connected or
            // idle and the activity is alive.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (vpnManager.isConnectedOrIdle() && !isActivityFinished()) {
                        vpnStatusView.showIdleState();
                    }
                }
            }, 400);

            vpnManager.syncDisconnVpn(new BaseTask.OnTaskListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onSuccess(Object obj) {
                    // Once teardown succeeds the state is forced to IDLE, and the reconnect is
                    // delayed by 240 ms, which adds to reconnectVpn's own 100 ms delay.
                    vpnManager.setState(VpnState.IDLE);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reconnectVpn();
                        }
                    }, 240);
                }

                @Override
                public void onError() {

                }
            });
        }
        return restarting;
    }

    public synchronized void reconnectVpn() {
        // The flag is cleared at once, before the delayed connect runs, so a resume during the 100
        // ms gap refreshes normally.
        disconnecting = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                vpnManager.connect();
            }
        }, 100);
    }

    public void updateCountryFlag() {
        VpnServer vpnServer = vpnManager.getCurrentServer();
        if (vpnServer != null && vpnServer.server != null) {
            String code = vpnServer.server.getCountry();
            // The flag drawable is resolved by name: country code "US" becomes "flag_us".
            // Locale.US keeps the lowercasing stable on devices with locale-specific casing rules.
            // An unknown code makes getIdentifier return 0, and setCountryIcon turns that into the
            // fast-servers icon.
            int resId = context.getResources().getIdentifier("flag_" + code.toLowerCase(Locale.US),
                    "drawable", context.getPackageName());
            setCountryIcon(resId);
        }
    }

    public void setCountryIcon(@DrawableRes int rid) {
        // A resource id of 0 means no flag was found, so the generic fast-servers icon is used
        // instead.
        rid = rid == 0 ? R.drawable.icon_fast_servers : rid;
        countryIcon.setImageResource(rid);
    }

    private boolean isRateDialogShowing() {
        return rateDialog != null && rateDialog.isShowing();
    }

    public void showRateDialog(int type) {
        // Any visible rate dialog is replaced by a new one. The type is passed to both the dialog
        // and the tracker; the drawer menu uses type 1.
        if (rateDialog != null) DialogUtils.dismiss(context, rateDialog);

        rateDialog = new RateDialog(context, type);
        rateDialog.setStarClickListener(rateClickListener);

        DialogUtils.show(context, rateDialog);

        AppEventTracker.trackRateDialogShow(context, type);
    }

    public void showServerGuide() {
        final View serverView = findViewById(R.id.server_mask);
        if (serverView != null) {
            // Positional flags in order: no delay, dismiss on touch, perform click, no dot
            // animation, shown once, info text on, circle rather than rectangle. The usage id is
            // the key the intro library uses to remember the one-time showing.
            introView = buildIntroView(serverView,
                    R.string.tip_guide_server,
                    false, true, true, false, true,
                    true, false, FocusGravity.CENTER,
                    Focus.MINIMUM, ShapeType.CIRCLE, "server_guide_view");
        }
    }

    public void showMenuGuide() {
        final View settingView = findViewById(R.id.menu_mask);
        if (settingView != null) {
            // Same as the server guide except that the info text is off and the rectangle flag is
            // on; it has its own usage id so each guide is tracked separately.
            introView = buildIntroView(settingView,
                    R.string.tip_guide_vpn_setting,
                    false, true, true, false, true,
                    false, true, FocusGravity.CENTER,
                    Focus.MINIMUM, ShapeType.CIRCLE, "setting_guide_view");
        }
    }

    public void showInviteDialog() {
        if (!isActivityFinished()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(R.layout.dialog_invite);
            builder.setPositiveButton(R.string.op_share_to_friend, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppEventTracker.logEvent(context, "active_invitation_220", null);

                    InterstitialPolicy.startPage(context,
                            "share",
                            "share_conn",
                            R.string.menu_left_label_share);
                }
            });
            builder.setNegativeButton(R.string.op_later, null);

            Dialog dialog = builder.create();
            // Removes the window title on KitKat and earlier.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            DialogUtils.show(context, dialog);
        }
    }

    private void requestVpnPermission() {
        // StartActivity for result
        try {
            // The result comes back to onActivityResult under request code 19. Any exception is
            // shown as missing VPN support, and the state is set to IDLE so the UI leaves the
            // connecting state.
            startActivityForResult(vpnManager.prepareVpnIntent(),
                    19);
        } catch (Exception e) {
            showMessage(R.string.no_vpn_support_system, true);

            vpnManager.setState(VpnState.IDLE);
        }
    }

    public ConnectAdLimiter getRateManager() {
        // Created lazily on first use and kept, so every rate operation shares one instance.
        if (rateManager == null) {
            rateManager = new ConnectAdLimiter(context);
        }
        return rateManager;
    }

    private void checkForUpdate() {
        if (!splashShowing) {
            // The check is skipped while no registration response exists, after the user closed
            // the update prompt, or once a check has already been recorded. The result is expected
            // as a broadcast whose action is CheckUpdateThread's class name, which MainReceiver
            // handles.
            if (AppPrefs.getRegisterResponse(context) == null || AppPrefs.isUpdateClosed(context) ||
                    AppPrefs.isUpdateChecked(context)) {
                return;
            }
            new CheckUpdateThread(context).start();
        }
    }

    private void showUpdateDialog(CheckUpdateResponse lastVerData) {
        // Shown only when the installed version code is below the response's minimum: installed 40
        // with minimum 42 shows the dialog, and 42 does not. The dialog instance is reused and fed
        // the newest response.
        if (!isActivityFinished() && !AppPrefs.isUpdateClosed(context) &&
                AppUtil.getIntVersionCode(context) < lastVerData.getApp_ver_min()) {

            if (updateDialog == null) {
                updateDialog = new UpdateDialog(context, 1);
            }
            updateDialog.setResponse(lastVerData);
            updateDialog.showDialog();
        }
    }

    private void dismissUpdateDialog() {
        if (updateDialog != null) updateDialog.dismissDialog();
    }

    public void handleReferrer() {
        final String referrerPath = AppPrefs.getFilePath(context,
                "referrer");
        File referrerFile = new File(referrerPath);
        // Nothing happens when no referrer file exists; read or parse errors are only printed.
        if (referrerFile.exists()) {
            try {
                String content = SignalUtil.readFile(referrerPath);
                SignalReceiver.parseReferrer(context, content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showSplash() {
        if (splashLayout == null) {
            splashLayout = findViewById(R.id.splash_layout);
        }

        ViewUtil.showView(splashLayout);

        // The fragment is added only once and later reset instead of added again.
        // commitAllowingStateLoss lets the commit run even after the state has been saved.
        if (splashFragment == null) {
            splashFragment = new SplashFragment();

            getSupportFragmentManager().beginTransaction().add(
                    R.id.splash_layout, splashFragment)
                    .commitAllowingStateLoss();
        } else {
            splashFragment.resetState();
        }
    }

    public void hideSplash() {
        splashShowing = false;

        if (splashLayout == null) {
            splashLayout = findViewById(R.id.splash_layout);
        }

        ViewUtil.hideView(splashLayout);

        // Runs the refresh and update check that onFirstLoad skipped while the splash was showing.
        refreshVpnStatusView();
        checkForUpdate();
    }

    private void refreshVpnStatusView() {
        if (vpnStatusView == null) {
            vpnStatusView = findViewById(R.id.vpn_status_view);
        }
        vpnStatusView.showDashProgress();
        vpnStatusView.refreshServerArea(true);
    }

    public float getIconCenterX() {
        // Before layout the visible rect is empty, giving 0, so the value is measured again on the
        // next call until it is positive; the Y getter below works the same way.
        if (countryIcon != null && iconCenterX <= 0) {
            Rect location = new Rect();
            countryIcon.getGlobalVisibleRect(location);
            iconCenterX = location.centerX();
        }
        return iconCenterX;
    }

    public float getIconCenterY() {
        if (countryIcon != null && iconCenterY <= 0) {
            Rect location = new Rect();
            countryIcon.getGlobalVisibleRect(location);
            iconCenterY = location.centerY();
        }
        return iconCenterY;
    }

    private MaterialIntroView buildIntroView(View view,
                                             @StringRes final int tipTextId,
                                             final boolean isDelay,
                                             final boolean isDismissOnTouch,
                                             final boolean isPerformClick,
                                             final boolean isShowDotAnimation,
                                             final boolean isUsageOnce,
                                             final boolean isInfoText,
                                             final boolean isRectangle,
                                             final FocusGravity focusGravity,
                                             final Focus focusType,
                                             final ShapeType shape,
                                             final String usageId) {
        MaterialIntroView introView = null;
        try {
            MaterialIntroView.Builder builder = new MaterialIntroView.Builder(this)
                    .enableDelay(isDelay)
                    .dismissOnTouch(isDismissOnTouch)
                    .enableInfoText(isInfoText)
                    .setRectangle(isRectangle)
                    .setFocusGravity(focusGravity)
                    .setFocusType(focusType)
                    .setDelayMillis(100)
                    .performClick(isPerformClick)
                    .enableDotAnimation(isShowDotAnimation)
                    .setUsageOnce(isUsageOnce)
                    .setInfoText(getString(tipTextId))
                    .setShape(shape)
                    .setTarget(view)
                    .setUsageId(usageId);
            introView = builder.show();
        } catch (Exception e) {
            Log.printException(e);
        }
        return introView;
    }

    private void handleBack() {
        // Back is handled in priority order: a visible intro guide is dismissed, the splash
        // swallows the press, an open drawer is closed, and otherwise the task goes to the
        // background without finishing the activity.
        if (introView != null && introView.getVisibility() ==
                View.VISIBLE) {
            try {
                introView.dismiss();
            } catch (Throwable e) {
                Log.printException(e);
            }
        } else if (splashFragment != null && splashFragment.isVisible()) {
            // back is ignored while the splash is showing
        } else {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                moveTaskToBack(true);
            }
        }
    }

    public void onCountryIconClick() {
        // Opening the server list is ignored while connecting; its result comes back under request
        // code 18.
        if (!vpnManager.isConnecting()) {
            AppPrefs.setServerListVisited(context, true);
            vpnStatusView.stopRefreshArrow();
            startActivityForResult(new Intent(context, ServicesActivity.class),
                    18);
        }
    }

    private class MainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            // Broadcasts that arrive after the activity has begun finishing are ignored, so no
            // dialog is shown on a dead window.
            if (!isActivityFinished()) {
                String action = data.getAction();
                if (TextUtils.equals(action, CheckUpdateThread.class.getName())) {
                    String json = data.getStringExtra("updates");
                    CheckUpdateResponse rsp = null;
                    // A missing or empty JSON extra leaves rsp null and no dialog is shown.
                    if (!TextUtils.isEmpty(json)) {
                        rsp = (CheckUpdateResponse) GsonUtil.toModel(json, CheckUpdateResponse.class);
                    }

                    if (rsp != null) showUpdateDialog(rsp);
                } else if (TextUtils.equals(action, "handler_operation_on_mainactivity")) {
                    // The default of -1 means that a missing operation extra does nothing; only
                    // operation 1, which closes the update dialog, is handled.
                    int operation = data.getIntExtra("operation",
                            -1);
                    if (operation == 1) {
                        dismissUpdateDialog();
                    }
                }
            }
        }
    }
}
