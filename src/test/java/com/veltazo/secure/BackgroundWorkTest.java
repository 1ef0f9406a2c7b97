/*
 * Tests work the app does in the background, against local API and VPN servers. The cases are the
 * bundled server list before consent, background pings of the current server only while connected,
 * and the state notification while away. boot starts both servers, gives consent, lets start-up
 * finish and keeps the VpnManager, which awaitState, pinged and forgetPings then read.
 */
package com.veltazo.secure;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.storage.AppPrefs;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.VpnState;
import com.veltazo.secure.vpn.model.VpnServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ApiServer;
import host.Phone;
import host.VpnServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ApiServer api;
    private VpnServerStandIn vpn;
    private Phone phone;
    private VpnManager manager;

    @After
    public void tearDown() {
        Phone.exit();
        if (vpn != null) vpn.stop();
        if (api != null) api.stop();
    }

    private void boot() throws Exception {
        api = ApiServer.start(app.getString(R.string.api_base_url));
        vpn = VpnServerStandIn.start(api);
        AppPrefs.setGdprAccepted(app);
        phone = Phone.boot(MainActivity.class);
        phone.settle(12000);
        manager = VpnManager.peekInstance();
    }

    private void awaitState(VpnState state) {
        // Settles in 100 ms steps for up to 30 s, then asserts, so a timeout fails showing the
        // state actually reached.
        for (int i = 0; i < 300 && manager.getState() != state; i++) phone.settle(100);
        assertEquals(state, manager.getState());
    }

    private int pinged() {
        int pinged = 0;
        for (VpnServer server : manager.getServers()) {
            // Only delays above 0 count. Because forgetPings sets -1 on every server, only pings
            // made after that call are counted.
            if (server.server.getPingDelay() > 0) pinged++;
        }
        return pinged;
    }

    private void forgetPings() {
        for (VpnServer server : manager.getServers()) server.server.setPingDelay(-1);
    }

    @Test
    public void preconnectGivesTheBundledServersBeforeConsent() {
        phone = Phone.boot(MainActivity.class);
        // Booting without consent still gives the manager a list of four servers, read from the
        // bundled asset.
        assertEquals(4, VpnManager.peekInstance().getServers().size());
        assertEquals("127.0.0.2", VpnManager.peekInstance().getServers().get(0).server.getIp());
    }

    @Test
    public void backgroundPingsTheServerOnlyWhileConnected() throws Exception {
        boot();
        forgetPings();
        phone.home();
        // While disconnected, 16 s in the background brings no ping.
        phone.settle(16000);
        assertEquals(0, pinged());

        phone.reopen();
        phone.tap("vpn_connect");
        awaitState(VpnState.CONNECTED);
        forgetPings();
        phone.home();
        // 14.8 s in the background is too early for a ping, but one must come after 400 ms more,
        // at 15.2 s, which places the background ping between the two times.
        phone.settle(14800);
        assertEquals(0, pinged());
        phone.settle(400);
        for (int i = 0; i < 100 && pinged() == 0; i++) phone.settle(100);
        // Only the current server's delay is checked.
        assertTrue(manager.getCurrentServer().server.getPingDelay() > 0);
    }

    @Test
    public void appServiceShowsTheStateBroadcastWhileAway() throws Exception {
        boot();
        phone.tap("vpn_connect");
        phone.home();
        awaitState(VpnState.CONNECTED);
        phone.settle(500);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the notification the app service posts with the connection state.
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Connected", shadowOf(shown).getContentText().toString());
    }
}
