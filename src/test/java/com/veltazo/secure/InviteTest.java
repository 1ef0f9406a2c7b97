/*
 * Exercises the invite flow under Robolectric: the share page's send intent, the reporting of an
 * install referrer, the three-day limit on showing the invite after a quick connect, and the
 * invite dialog's button leading through an ad to the share page. Tests that need the backend call
 * start(), which starts ApiServer on the configured API base URL, starts VpnServerStandIn from it,
 * stores consent and boots MainActivity. tearDown closes the phone and then stops whichever
 * servers were started. The policy test starts no server and works only on preferences.
 */
package com.veltazo.secure;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.selbelix.library.ad.util.AdUtils;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.activity.ShareActivity;
import com.veltazo.secure.helper.InterstitialPolicy;
import com.veltazo.secure.storage.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import host.ApiServer;
import host.Phone;
import host.VpnServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both servers stay null in tests that never call start(), which is why tearDown checks them
     * before stopping.
     */
    private ApiServer api;
    private VpnServerStandIn vpn;

    @After
    public void tearDown() {
        Phone.exit();
        if (vpn != null) vpn.stop();
        if (api != null) api.stop();
    }

    /** Consent given, the app starts and registers against the stand-ins. */
    private Phone start() throws Exception {
        api = ApiServer.start(app.getString(R.string.api_base_url));
        // VpnServerStandIn is built from the ApiServer instance, so the API server has to exist
        // first.
        vpn = VpnServerStandIn.start(api);
        // Consent is stored before boot, so these tests never tap btn_accept as the consent tests
        // do.
        AppPrefs.setGdprAccepted(app);
        Phone phone = Phone.boot(MainActivity.class);
        // The assertions after start() read the registration response stored during this settle,
        // e.g. the dev_id in the share link.
        phone.settle(12000);
        return phone;
    }

    @Test
    public void theSharePageSharesTheStoreLinkWithThisDeviceAsInviter() throws Exception {
        Phone phone = start();
        phone.tap("menu_share");
        phone.settle(500);
        phone.tap("btn_share");
        phone.settle(500);

        // The first intent that left the app carries the actual send intent in EXTRA_INTENT, as a
        // chooser intent does.
        Intent send = phone.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The link is cut from the first Play Store details URL to the end of the shared text, so
        // any text before it is ignored; for example, a text ending in
        // details?id=P&referrer=inviter%3D7 yields id P and a decoded referrer of inviter=7.
        Uri link = Uri.parse(text.substring(text.indexOf("https://play.google.com/store/apps/details?")));
        assertEquals(app.getPackageName(), link.getQueryParameter("id"));
        assertEquals("inviter=" + AppPrefs.getRegisterResponse(app).getDev_id(), link.getQueryParameter("referrer"));
    }

    @Test
    public void anInstallReferrerIsReportedOnceTheDeviceIsRegistered() throws Exception {
        File referrer = new File(app.getFilesDir(), "referrer");
        // The referrer extra is URL-encoded; decoded, it reads
        // inviter=42&action=share&utm_source=link, and the report checked below must carry
        // utm_source under the name source.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "inviter%3D42%26action%3Dshare%26utm_source%3Dlink"));
        // Idling the main looper delivers the broadcast, and its receiver must already have
        // written the referrer file.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(referrer.exists());

        start();
        // Nothing is reported in the process that registered the device; the report only comes on
        // the next start.
        assertTrue(api.invites().isEmpty());
        // the next start, in a fresh process
        Phone.exit();
        // onTerminate followed by onCreate runs the application's start-up again on the same
        // Application object, with the referrer file still on disk.
        app.onTerminate();
        app.onCreate();
        Phone.boot(MainActivity.class);
        // Polls up to 100 × 100 ms, about 10 s, for the file to disappear, which happens once the
        // report has gone out.
        for (int i = 0; i < 100 && referrer.exists(); i++) Thread.sleep(100);

        JsonObject body = api.invites().get(0).getAsJsonObject("body");
        assertEquals(42, body.get("inviter").getAsLong());
        assertEquals("share", body.get("action").getAsString());
        assertEquals("link", body.get("source").getAsString());
        assertFalse(referrer.exists());
    }

    @Test
    public void theInviteFollowsAQuickConnectAtMostOnceInThreeDays() {
        // With no invite recorded yet, a second argument of 10 passes and 11 does not.
        assertTrue(InterstitialPolicy.shouldShowInvite(app, 10));
        assertFalse(InterstitialPolicy.shouldShowInvite(app, 11));
        // Once an invite is recorded, even an argument of 1 is refused until three days have
        // passed.
        AppPrefs.recordInviteShown(app);
        assertFalse(InterstitialPolicy.shouldShowInvite(app, 1));
        SharedPreferences prefs = app.getSharedPreferences("app_prefs", 0);
        long threeDaysAgo = System.currentTimeMillis() - Duration.ofDays(3).toMillis();
        // The shown time is written straight into app_prefs under invite_shown_time: one minute
        // inside the three-day window still refuses, and one minute outside it allows.
        prefs.edit().putLong("invite_shown_time", threeDaysAgo + 60000).commit();
        assertFalse(InterstitialPolicy.shouldShowInvite(app, 1));
        prefs.edit().putLong("invite_shown_time", threeDaysAgo - 60000).commit();
        assertTrue(InterstitialPolicy.shouldShowInvite(app, 1));
    }

    @Test
    public void aQuickConnectOffersTheInviteWhoseButtonOpensTheSharePage() throws Exception {
        // Both lists are marked visited so the connect goes down the ad path instead of showing
        // the server or menu guides that RatingTest sees on early connects.
        AppPrefs.setServerListVisited(app, true);
        AppPrefs.setAppListVisited(app, true);
        Phone phone = start();
        phone.tap("vpn_connect");
        phone.settle(6000);
        // A nonzero shown time proves the invite dialog appeared after this connect.
        assertTrue(AppPrefs.getInviteShownTime(app) > 0);

        // button1 is the dialog's positive button.
        phone.tap("android:button1");
        phone.settle(500);
        // The tap first shows a full-screen ad, recorded under full_fb with the key share_conn,
        // while MainActivity stays on top; ShareActivity only opens after the ad closes, with the
        // share label as its title.
        assertTrue(AdUtils.getShownRecords(app).getJSONObject("full_fb").has("share_conn"));
        assertTrue(phone.top() instanceof MainActivity);
        phone.settle(1000); // the share page opens once the ad closes
        assertTrue(phone.top() instanceof ShareActivity);
        assertEquals(R.string.menu_left_label_share, phone.top().getIntent().getIntExtra("title", 0));
    }
}
