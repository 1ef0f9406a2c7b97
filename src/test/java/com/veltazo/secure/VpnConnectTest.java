/*
 * Drives the VPN connect button through its states with ApiServer and VpnServerStandIn: a connect
 * with its clock, MTU and excluded apps, a disconnect that reports traffic, failure on a refused
 * token or an ended session, cancelling while connecting, and failover to another server. setUp
 * starts both servers and stores consent before each test; boot() opens MainActivity, settles 12 s
 * and caches the VpnManager; connect() taps and waits for a given state. tearDown closes the phone
 * and then stops both servers.
 */
package com.veltazo.secure;

import android.content.Context;
import android.widget.TextView;

import com.veltazo.lib.SignalHelper;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.net.response.RegisterDeviceResponse;
import com.veltazo.secure.service.SecureService;
import com.veltazo.secure.storage.AppPrefs;
import com.veltazo.secure.vpn.ServerListUtils;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.VpnState;
import com.veltazo.secure.vpn.model.VpnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import host.ApiServer;
import host.Phone;
import host.ShadowVpnServiceBuilder;
import host.VpnServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ApiServer api;
    private VpnServerStandIn vpn;
    private Phone phone;
    private VpnManager manager;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start(app.getString(R.string.api_base_url));
        vpn = VpnServerStandIn.start(api);
        AppPrefs.setGdprAccepted(app);
    }

    @After
    public void tearDown() {
        Phone.exit();
        vpn.stop();
        api.stop();
    }

    private void boot() {
        phone = Phone.boot(MainActivity.class);
        phone.settle(12000);
        manager = VpnManager.peekInstance();
    }

    /**
     * Polls up to 300 × 100 ms, about 30 s, then asserts, so a timeout fails showing the state
     * actually reached.
     */
    private void connect(VpnState until) {
        phone.tap("vpn_connect");
        for (int i = 0; i < 300 && manager.getState() != until; i++) phone.settle(100);
        assertEquals(until, manager.getState());
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /**
     * Waits up to 200 × 100 ms for the clock text to differ from old and returns the new text; if
     * it never changes, old comes back and the caller's comparison fails.
     */
    private String tickedClock(String old) {
        for (int i = 0; i < 200 && text("vpn_connect_time").equals(old); i++) phone.settle(100);
        return text("vpn_connect_time");
    }

    @Test
    public void connectsInAutoModeAndRunsTheClock() {
        // The excluded package must reach the tunnel builder as a disallowed app.
        AppPrefs.setExcludedApps(app, Collections.singleton("com.example.bank"));
        boot();
        connect(VpnState.CONNECTED);

        assertTrue(SecureService.isConnected());
        // The VPN server must have accepted exactly one token, the stored dev_token.
        assertEquals(Arrays.asList(AppPrefs.getRegisterResponse(app).getDev_token()), vpn.acceptedTokens());
        assertEquals(Arrays.asList("com.example.bank"), ShadowVpnServiceBuilder.getDisallowedApps());
        assertEquals(1400, ShadowVpnServiceBuilder.getMtu());
        assertEquals("Connected", text("vpn_connect"));
        assertEquals(String.valueOf(manager.getCurrentPingDelay()), text("vpn_pingdelay"));
        String first = tickedClock("");
        // Compared as strings, which orders zero-padded clock texts correctly, e.g. 00:00:09
        // before 00:00:10.
        assertTrue(first, tickedClock(first).compareTo(first) > 0);

        // Days fold into hours: 1 d 1 h 1 min 1 s shows as 25:01:01.
        AppPrefs.setConnectStartTime(app, System.currentTimeMillis() - 90061000L);
        assertTrue(tickedClock(text("vpn_connect_time")).startsWith("25:01:0"));
    }

    @Test
    public void disconnectThroughTheDialogCountsTheTraffic() throws Exception {
        boot();
        connect(VpnState.CONNECTED);
        // The test holds the far end of the tunnel, writes 1000 bytes into it and reads the 1000
        // echoed back; the 5 s timeout makes a missing echo fail instead of hang.
        Socket tun = ShadowVpnServiceBuilder.getTunPeer();
        tun.setSoTimeout(5000);
        tun.getOutputStream().write(new byte[1000]);
        InputStream in = tun.getInputStream();
        // read can return fewer bytes than asked, so the loop keeps reading until 1000 have come
        // back.
        for (int got = 0; got < 1000; ) got += in.read(new byte[1000 - got]);
        // Then waits up to 50 × 20 ms for the first counter of SignalHelper's stats to reach 1000.
        for (int i = 0; i < 50 && SignalHelper.getInstance().getStat()[0] < 1000; i++) Thread.sleep(20);

        phone.tap("vpn_connect");
        phone.settle(500);
        phone.tap("btn_confirm");
        phone.settle(1000);

        assertEquals(VpnState.DISCONNECT, manager.getState());
        assertFalse(SecureService.isConnected());
        // A start time of -1 marks that no session is running.
        assertEquals(-1, AppPrefs.getConnectStartTime(app));
        assertEquals("Connect", text("vpn_connect"));
        assertEquals(1000, vpn.echoedBytes());
        // StatsTracker, started on connect, reports the session's traffic when it stops.
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaseStat")) {
            // The log line must name the usage event and show 1000 bytes each way.
            reported |= item.msg.contains("vpn_2_usage_total") && item.msg.contains("received=1000")
                    && item.msg.contains("sent=1000");
        }
        assertTrue(reported);
    }

    @Test
    public void aPingTrustedConnectFailsWhenItsSessionEnds() {
        boot();
        RegisterDeviceResponse issued = AppPrefs.getRegisterResponse(app);
        String token = issued.getDev_token();
        // A token the VPN server never issued is stored, so this connect must fail.
        issued.setDev_token("forged");
        AppPrefs.saveRegisterResponse(app, issued.toString());
        phone.tap("vpn_connect");
        phone.settle(3000);
        // Pinging stays enabled here, unlike the tests that turn it off, and the state is still
        // FAIL within 3 s.
        assertTrue(manager.isPingEnabled());
        assertEquals(VpnState.FAIL, manager.getState());

        issued.setDev_token(token);
        AppPrefs.saveRegisterResponse(app, issued.toString());
        connect(VpnState.CONNECTED);
        // Stopping the VPN server ends the live session; within about 5 s the state is FAIL, the
        // button reads Retry, the clock and protected label are gone and refresh_arrow shows.
        vpn.stop();
        for (int i = 0; i < 50 && manager.getState() != VpnState.FAIL; i++) phone.settle(100);
        assertEquals(VpnState.FAIL, manager.getState());
        assertFalse(SecureService.isConnected());
        assertEquals("Retry", text("vpn_connect"));
        assertNull(phone.find("vpn_connect_time"));
        assertFalse(phone.describe().contains(app.getString(R.string.label_protected)));
        assertNotNull(phone.find("refresh_arrow"));
    }

    @Test
    public void cancelWhileConnecting() throws Exception {
        AppPrefs.setPingTestDisabled(app, true);
        boot();
        // With pinging off, the test expects the connect to go to this best server, so the silent
        // socket takes its address.
        String ip = ServerListUtils.pickBestServer(manager.getServiceList()).server.getIp();
        vpn.stop();
        // A server that takes the connection and never answers the handshake.
        try (ServerSocket silent = new ServerSocket()) {
            silent.setReuseAddress(true);
            // The stand-in's port is free once its accepting thread has left.
            for (int i = 0; i < 50 && !silent.isBound(); i++) {
                try {
                    silent.bind(new InetSocketAddress(ip, 18443));
                } catch (IOException e) {
                    phone.settle(100);
                }
            }
            // The handshake never completes, so the state stays CONNECTING until the tap and
            // confirm cancel it back to IDLE.
            connect(VpnState.CONNECTING);
            phone.settle(1500);
            phone.tap("vpn_connect");
            phone.settle(300);
            phone.tap("btn_confirm");
            phone.settle(1000);

            assertEquals(VpnState.IDLE, manager.getState());
            assertFalse(SecureService.isConnected());
            assertEquals("Connect", text("vpn_connect"));
        }
    }

    @Test
    public void refusedTokenFailsAndADownServerFailsOver() {
        AppPrefs.setPingTestDisabled(app, true);
        boot();
        RegisterDeviceResponse issued = AppPrefs.getRegisterResponse(app);
        String token = issued.getDev_token();
        issued.setDev_token("forged");
        AppPrefs.saveRegisterResponse(app, issued.toString());
        connect(VpnState.FAIL);
        // With the unissued token the state becomes FAIL and the VPN server accepts no token.
        assertTrue(vpn.acceptedTokens().isEmpty());

        issued.setDev_token(token);
        AppPrefs.saveRegisterResponse(app, issued.toString());
        // The best server is stopped; the expected failover target is the first other server in
        // manager.getServers() order.
        String down = ServerListUtils.pickBestServer(manager.getServiceList()).server.getIp();
        vpn.stopServer(down);
        String next = null;
        for (VpnServer server : manager.getServers()) {
            if (next == null && !server.server.getIp().equals(down)) next = server.server.getIp();
        }
        connect(VpnState.CONNECTED);
        assertEquals(next, manager.getCurrentServer().server.getIp());

        // With every server stopped, the state falls to FAIL; a new connect reaches CONNECTING,
        // fails again within about 30 s, and leaves refresh_arrow on screen.
        vpn.stop();
        for (int i = 0; i < 100 && manager.getState() != VpnState.FAIL; i++) phone.settle(100);
        connect(VpnState.CONNECTING);
        for (int i = 0; i < 300 && manager.getState() != VpnState.FAIL; i++) phone.settle(100);
        assertNotNull(phone.find("refresh_arrow"));
    }
}
