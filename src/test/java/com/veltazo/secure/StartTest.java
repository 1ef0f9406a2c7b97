/*
 * Tests app start: consent leading from the consent view past the splash to the main screen, the
 * offline splash countdown leaving a destroyed screen alone, and a returning user's speed test
 * running while the server list refresh never completes. Each test starts what it needs itself,
 * and tearDown only closes the phone.
 */
package com.veltazo.secure;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.model.VpnServer;
import com.veltazo.secure.storage.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import host.ApiServer;
import host.Phone;
import host.VpnServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        Phone.exit();
    }

    @Test
    public void consentLeadsToTheMainScreen() {
        Phone phone = Phone.boot(MainActivity.class);
        assertEquals(View.VISIBLE, phone.find("gdpr_view").getVisibility());
        // Before consent the connect button is either absent or still covered by the splash.
        assertTrue(phone.find("vpn_connect") == null || phone.find("splash_layout") != null);

        phone.tap("btn_accept");
        // Settling 15 s lets the splash and registration finish.
        phone.settle(15000);

        assertEquals(View.GONE, phone.top().findViewById(R.id.splash_layout).getVisibility());
        assertEquals("Connect", ((TextView) phone.find("vpn_connect")).getText().toString());
        assertTrue(AppPrefs.isGdprAccepted(phone.top()));
    }

    @Test
    public void aScreenClosedDuringTheOfflineCountdownIsNotTouchedWhenItEnds() {
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.setGdprAccepted(app);
        // Null network info makes the device look offline, which starts the splash countdown.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        View splash = screen.get().findViewById(R.id.splash_layout);
        // One second into the countdown the screen is paused, stopped and destroyed; five more
        // seconds pass its end, and the splash view kept from the destroyed screen must still be
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, splash.getVisibility());
    }

    @Test
    public void returningUserRunsTheSpeedTestWhileTheListRefreshes() throws Exception {
        // An API address that accepts and never answers keeps the registration refreshing; the VPN
        // stand-in answers the pings.
        Uri setting = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url));
        // The API server takes the port after the configured one, while the configured port gets
        // the silent socket below.
        ApiServer api = ApiServer.start("http://" + setting.getHost() + ":" + (setting.getPort() + 1) + "/");
        VpnServerStandIn vpn = VpnServerStandIn.start(api);
        // The socket listens on the configured host and port with a backlog of 50 and is closed
        // when the try block ends.
        try (ServerSocket silent = new ServerSocket(setting.getPort(), 50, InetAddress.getByName(setting.getHost()))) {
            AppPrefs.setGdprAccepted(RuntimeEnvironment.getApplication());
            // Its result is ignored; the call is made for its effect on the splash_start key
            // before boot.
            AppPrefs.isFirstTime(RuntimeEnvironment.getApplication(), "splash_start");
            Phone phone = Phone.boot(MainActivity.class);
            // Within 5.5 s all 4 servers must have a ping delay, though the registration request
            // never gets a reply.
            phone.settle(5500);
            int pinged = 0;
            for (VpnServer server : VpnManager.peekInstance().getServers()) {
                if (server.server.getPingDelay() > 0) pinged++;
            }
            assertEquals(4, pinged);
        } finally {
            vpn.stop();
            api.stop();
        }
    }
}
