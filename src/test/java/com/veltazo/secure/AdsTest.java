/*
 * Runs Robolectric tests of the ad flow against local API and VPN servers from the host package.
 * They cover the native ad in the disconnect prompt and its frequency cap, ads asked for while
 * offline, the back-to-app full ad and the splash ad. Static fields hold the servers and the
 * application; they are set per test, and tearDown exits the Phone before stopping the servers.
 * The durations given to settle and away must outlast the app's own delays.
 */
package com.veltazo.secure;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.AdJsonHelper;
import com.selbelix.library.ad.base.BaseAd;
import com.selbelix.library.ad.util.AdUtils;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.storage.AppPrefs;
import com.veltazo.secure.view.dialog.LoadingDialog;
import com.veltazo.secure.vpn.VpnManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ApiServer;
import host.Phone;
import host.VpnServerStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    static ApiServer api;
    static VpnServerStandIn vpn;
    static Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Phone.exit();
        stopServers();
    }

    /**
     * Both fields are nulled after stopping, so a later test that starts no servers does not stop
     * them a second time.
     */
    static void stopServers() {
        if (vpn != null) vpn.stop();
        if (api != null) api.stop();
        vpn = null;
        api = null;
    }

    /** Boots with consent given and the servers up, past the splash, and connects. */
    static Phone connected() throws Exception {
        // The API server listens at the app's own api_base_url, so the app reaches it unchanged,
        // and the VPN server is started against it.
        api = ApiServer.start(app.getString(R.string.api_base_url));
        vpn = VpnServerStandIn.start(api);
        AppPrefs.setGdprAccepted(app);
        Phone phone = Phone.boot(MainActivity.class);
        phone.settle(12000);
        phone.tap("vpn_connect");
        phone.settle(6000);
        assertTrue(VpnManager.peekInstance().isConnectedOrIdle());
        return phone;
    }

    static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void disconnectDialogShowsTheNativeAdUntilCapped() throws Exception {
        Phone phone = connected();
        // A tap while connected opens the disconnect prompt, which must show the test native ad
        // with its title and action.
        phone.tap("vpn_connect");
        phone.settle(500);
        assertEquals("Test ad test_admob_native_vpn_disconnect", text(phone, "ad_title"));
        assertEquals("Install", text(phone, "ad_action"));
        phone.tap("btn_confirm");
        phone.settle(3000);
        assertFalse(VpnManager.peekInstance().isServiceConnected());

        // the next disconnect within 30 s of the last ad gets the plain dialog
        phone.tap("vpn_connect");
        phone.settle(6000);
        phone.tap("vpn_connect");
        phone.settle(500);
        assertNull(phone.find("ad_title"));
        assertNotNull(phone.find("btn_confirm"));
    }

    @Test
    public void frequencyCapCountsShowsPerDayAndWaitsTheInterval() throws Exception {
        AdJsonHelper.loadAd(app, "vpn_disconnect");
        BaseAd ad = AdJsonHelper.getAd("vpn_disconnect"); // native_admob: 10 a day, 30 s apart
        int today = AdUtils.getToday();
        // The same day, 60 s after the last show, but with 10 shows already: the daily cap of 10
        // refuses the ad even though the 30 s gap has passed.
        assertFalse(allowed(ad, today, 60, 10));
        // A record dated the day before no longer counts, so 10 shows and a show 1 s ago are both
        // let through.
        assertTrue(allowed(ad, today - 1, 1, 10));
        // Recording a show over yesterday's record starts today's count at 1, as the next line
        // checks.
        ad.recordShown(app, ad);
        assertEquals(1, AdUtils.getShownRecords(app).getJSONObject("native_admob").getInt("vpn_disconnect_show_time"));
        // The ad was just shown, so the 30 s interval refuses it.
        assertFalse(ad.canShow(app, ad));
        // One show today, 31 s ago, passes both the count and the interval.
        assertTrue(allowed(ad, today, 31, 1));
    }

    /**
     * Writes a record for one network into the ad_records prefs in the shape canShow reads: the
     * date, today's show count under vpn_disconnect_show_time, and the last show time in
     * milliseconds under vpn_disconnect. For example, secondsAgo 31 stores now minus 31000.
     */
    private boolean allowed(BaseAd ad, int date, int secondsAgo, int shows) throws Exception {
        JSONObject record = new JSONObject().put("date", date).put("vpn_disconnect_show_time", shows)
                .put("vpn_disconnect", System.currentTimeMillis() - secondsAgo * 1000L);
        // commit writes synchronously, so canShow on the next line reads the new record.
        app.getSharedPreferences("ad_records", 0).edit()
                .putString("shown_records", new JSONObject().put("native_admob", record).toString()).commit();
        return ad.canShow(app, ad);
    }

    @Test
    public void adsAskedForOfflineLoadOnceTheNetworkReturns() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // Clearing the active network makes the first two loadAd calls run offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        AdJsonHelper.loadAd(app, "vpn_disconnect");
        AdJsonHelper.loadAd(app, "share_conn");
        shadowOf(manager).setActiveNetworkInfo(online);
        AdJsonHelper.loadAd(app, "vpn_disconnect");
        AdJsonHelper.loadAd(app, "share_conn");
        // Running the main looper's queued tasks lets the loads started after reconnection finish
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdJsonHelper.getAds("vpn_disconnect").get(1).isLoaded()); // native_fb
        assertTrue(AdJsonHelper.getAd("share_conn").isLoaded()); // full_fb
    }

    @Test
    public void backToAppAdOnlyAfterTheConfiguredTimeAway() throws Exception {
        Phone phone = connected();
        phone.away(11000); // the ad loads 10 s after leaving; 30 s away are configured
        assertNull(phone.dialog());
        // Lowering back_switch_time to 1 s in the live config makes the next 1 s away enough to
        // bring the ad.
        AdConfigManager.getInstance().getConfig().getJSONObject("full_ad").put("back_switch_time", 1);
        phone.away(1000);
        // The loading dialog comes before the full ad, and the 2000 ms settle outlasts its 1500 ms
        // auto-dismiss.
        assertTrue(phone.dialog() instanceof LoadingDialog);
        phone.settle(2000);
        // A back_app entry under full_admob shows the ad was recorded as shown.
        assertTrue(AdUtils.getShownRecords(app).getJSONObject("full_admob").has("back_app"));
    }

    @Test
    public void splashEndsAfterTheStartAdCloses() {
        AppPrefs.setGdprAccepted(app);
        AppPrefs.isFirstTime(app, "splash_start");
        Phone phone = Phone.boot(MainActivity.class);
        View splash = phone.top().findViewById(R.id.splash_layout);
        // Polls in 100 ms steps, for at most 8 s, until a full_admob record shows that the start
        // ad was shown.
        for (int i = 0; i < 80 && !AdUtils.getShownRecords(app).has("full_admob"); i++) phone.settle(100);
        // The splash stays visible while the start ad is up and is only gone once the ad has
        // closed.
        assertEquals(View.VISIBLE, splash.getVisibility());
        phone.settle(5000);
        assertEquals(View.GONE, splash.getVisibility());
    }
}
