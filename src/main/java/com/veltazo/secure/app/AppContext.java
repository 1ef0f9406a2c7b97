/*
 * Application object that creates the app-wide singletons and reacts to the whole app going to the
 * background and coming back; BaseApplication decides when those moves happen. On background it
 * records the time and, when ads are enabled, schedules delayed ad loads, a server ping and a
 * startup task on one main-thread Handler. Each of these checks the activity and VPN state again
 * when it fires. On return it compares the time away with a configured interval. If the back_app
 * placement allows it, it shows a loading dialog, and the dismissal of that dialog triggers the
 * ad.
 */
package com.veltazo.secure.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.AdJsonHelper;
import com.selbelix.library.ad.base.BaseNativeAd;
import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.listener.AdLifecycleListener;
import com.veltazo.secure.R;
import com.veltazo.secure.app.task.AppStartupTask;
import com.veltazo.secure.app.task.PingTask;
import com.veltazo.secure.service.AppService;
import com.veltazo.secure.storage.AppPrefs;
import com.veltazo.secure.helper.DialogUtils;
import com.veltazo.secure.util.PrefsHelper;
import com.veltazo.secure.ad.AdHelper;
import com.veltazo.secure.view.dialog.LoadingDialog;
import com.veltazo.secure.vpn.ServerListUtils;
import com.veltazo.secure.vpn.VpnManager;

import org.json.JSONObject;

public class AppContext extends BaseApplication implements AdLifecycleListener
{
    /**
     * Held only by this app (signature level): the in-app receivers take broadcasts from holders
     * alone, so another app can neither feed nor trigger them.
     */
    public static final String BROADCAST_PERMISSION = "com.veltazo.secure.permission.BROADCAST";

    /**
     * Set in onCreate and returned by getInstance; null before that.
     */
    private static AppContext instance;
    /**
     * Millisecond timestamp of the last background move; 0 until the first one.
     */
    private long lastPauseTime;
    private LoadingDialog loadingDialog;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        lastPauseTime = 0;

        // Creates the AppInfoCache singleton with the application as its context before any
        // activity runs; onTerminate releases it.
        AppInfoCache.getInstance(this);
        VpnManager.getInstance(this).startPrecheck();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        AppInfoCache.peekInstance().release();
    }

    @Override
    public void onAppBackground(final Activity activity) {
        // Recorded before the ad check, so the time away is measured even when ads are off.
        lastPauseTime = System.currentTimeMillis();
        if (!AppPrefs.isAdEnabled(activity)) {
            return;
        }

        // Created on first use on the thread running the lifecycle callbacks, the main thread. On
        // later backgrounds every runnable still pending from the previous round is dropped, so
        // rounds do not pile up. Pending runnables are cancelled only here, so they still run if
        // the app returns before their delay ends.
        if (handler == null){
            handler = new Handler();
        } else {
            handler.removeCallbacksAndMessages(null);
        }

        final VpnManager vpnManager = VpnManager.peekInstance();
        // The ping, the back_app and vpn_disconnect loads and the startup task are scheduled only
        // while the VPN is connected or idle; the vpn_conn_succ load below is scheduled in any
        // state. Timeline: loads at 10 s and 20 s, ping at 15 s, vpn_conn_succ at 25 s, startup
        // task at 30 s.
        if (vpnManager != null && vpnManager.isConnectedOrIdle()) {
            if (vpnManager.getCurrentServer() != null && vpnManager.getCurrentServer().server != null
                    && vpnManager.getCurrentServer().server.getPingDelay() < 0){
                // Scheduled only when the current server's ping delay is negative, and that value
                // is checked again when the runnable runs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!activity.isFinishing() && vpnManager.isConnectedOrIdle()) {
                                if (vpnManager.getCurrentServer().server.getPingDelay() < 0) {
                                    // Auto mode pings the server that
                                    // ServerListUtils.pickBestServer picks from the service list;
                                    // otherwise it pings the server in use.
                                    if (vpnManager.getConnectMode() == VpnManager.MODE_AUTO){
                                        new PingTask(ServerListUtils.pickBestServer(vpnManager.getServiceList())).start();
                                    } else {
                                        new PingTask(vpnManager.getCurrentServer()).start();
                                    }
                                }
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, 15000);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!activity.isFinishing() && vpnManager.isConnectedOrIdle()){
                            AdJsonHelper.loadAd(activity, "back_app");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 10000);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!activity.isFinishing() && vpnManager.isConnectedOrIdle()){
                            AdJsonHelper.loadAd(activity, "vpn_disconnect");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 20000);

            if (PrefsHelper.isStartupTaskEnabled(activity)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!activity.isFinishing() && vpnManager.isConnectedOrIdle()) {
                                new AppStartupTask(AppContext.this).start();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, 30000);
            }
        }

        // Unlike the others, this one checks only that the activity is not finishing, not the VPN
        // state.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!activity.isFinishing()) {
                        AdJsonHelper.loadAd(activity, "vpn_conn_succ");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 25000);
    }

    @Override
    public void onAppForeground(Activity activity) {
        // With no earlier background time this sets it to now, so the elapsed time below is near
        // zero and no ad follows.
        if (lastPauseTime <= 0) lastPauseTime = System.currentTimeMillis();

        try {
            // Closes a loading dialog left from an earlier return; this runs even when ads are off
            // or the VPN is down.
            DialogUtils.dismiss(activity, loadingDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }

        VpnManager vpnManager = VpnManager.peekInstance();
        if (vpnManager == null || !vpnManager.isConnectedOrIdle() || !AppPrefs.isAdEnabled(activity)) return;

        JSONObject jsonObject = AdConfigManager.getInstance().getConfig();
        // The interval is in milliseconds. The config gives full_ad.back_switch_time in seconds,
        // default 60, so 45 becomes 45000, and a missing config keeps 60000.
        int backSwitchTime = 60000;
        if (jsonObject != null){
            JSONObject fullObj = jsonObject.optJSONObject("full_ad");
            if (fullObj != null){
                backSwitchTime = fullObj.optInt("back_switch_time", 60) * 1000;
            }
        }

        if (!AdHelper.isPlacementEnabled("back_app")) return;

        // For example, with 60000 ms, returning after 50 s shows nothing, while returning after 70
        // s goes on to the ad.
        if (System.currentTimeMillis() - lastPauseTime >= backSwitchTime) {
            BaseAd ad = AdJsonHelper.getAd("back_app");
            // Stops when no back_app ad is ready or when its display limit rejects it.
            if (ad == null || !ad.isAllowedByLimit(activity, ad)) return;

            try {
                loadingDialog = new LoadingDialog(activity);
                // The user cannot cancel the dialog. The ad is shown from the dismiss listener, so
                // it appears only once the dialog closes, and the outcome is logged either way.
                loadingDialog.setCancelableByUser(false);
                loadingDialog.setMessage(getString(R.string.label_loading));
                loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        boolean shown = AdJsonHelper.showAd("back_app", null, null);
                        if (!shown){
                            AppEventTracker.trackAdNotShown(AppContext.this, "back_app");
                        } else {
                            AppEventTracker.logShown(AppContext.this, "back_app");
                        }
                    }
                });
                DialogUtils.show(activity, loadingDialog);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAdLoaded(BaseAd ad) {

    }

    @Override
    public void onNativeAdLoaded(BaseNativeAd ad) {

    }

    public static AppContext getInstance(){
        return instance;
    }

    /**
     * True while at least one activity is started, according to BaseApplication's counter.
     */
    public static boolean isForeground(){
        return instance != null && instance.activityCount > 0;
    }

    public static boolean isServiceRunning(){
        return AppService.getInstance() != null && AppService.getInstance().isRunning();
    }
}
