/*
 * Covers device registration and the server list it brings: DeviceRegisterThread registering with
 * ApiServer, the update check and its dialog, an HTTP 400 reply meaning an expired login,
 * refetching the list only once it is older than 12 h 30 min, falling back to the cached list when
 * the API is unreachable, and ServerListUtils.pickBestServer. startServers can put ApiServer on a
 * port other than the configured one, leaving the app's configured address with nothing behind it.
 * Several tests call DeviceRegisterThread.run() on the test thread, so its work is done when the
 * call returns.
 */
package com.veltazo.secure;

import android.content.Context;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.net.response.RegisterDeviceResponse;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.net.task.DeviceRegisterThread;
import com.veltazo.secure.storage.AppPrefs;
import com.veltazo.secure.view.dialog.UpdateDialog;
import com.veltazo.secure.vpn.ServerListUtils;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.listener.VpnStateListener;
import com.veltazo.secure.vpn.model.Server;
import com.veltazo.secure.vpn.model.VpnServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import host.ApiServer;
import host.Phone;
import host.VpnServerStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Parsed once so tests can reuse the configured host and port, or the port right after it.
     */
    private final URI base = URI.create(app.getString(R.string.api_base_url));
    private ApiServer api;
    private VpnServerStandIn vpn;

    @After
    public void tearDown() {
        Phone.exit();
        if (vpn != null) vpn.stop();
        if (api != null) api.stop();
    }

    private void startServers(int port) throws Exception {
        // The API server keeps the configured host and takes the given port; base.getPort() + 1
        // leaves the configured address unserved.
        api = ApiServer.start("http://" + base.getHost() + ":" + port + "/");
        vpn = VpnServerStandIn.start(api);
    }

    private Phone boot() throws Exception {
        Phone phone = Phone.boot(MainActivity.class);
        // After consent, waits up to 200 × 50 ms, about 10 s, for the registration thread to
        // finish, then settles 13 s more for the pings and any dialog.
        phone.tap("btn_accept");
        phone.settle(2000);
        for (int i = 0; i < 200 && DeviceRegisterThread.isRunning(); i++) Thread.sleep(50);
        phone.settle(13000);
        return phone;
    }

    private int pinged() {
        int n = 0;
        // Only a positive delay counts as pinged; zero or -1 counts as not pinged.
        for (VpnServer server : VpnManager.peekInstance().getServers()) if (server.server.getPingDelay() > 0) n++;
        return n;
    }

    @Test
    public void splashRegistersAndListsTheApisServersPinged() throws Exception {
        startServers(base.getPort());
        Phone phone = boot();
        RegisterDeviceResponse reg = AppPrefs.getRegisterResponse(app);
        // The stored dev_id and dev_token must be a pair that the API server actually issued.
        assertTrue(api.isIssued(reg.getDev_id(), reg.getDev_token()));
        assertTrue(AppPrefs.getServerFetchTime(app) > 0);
        assertEquals(4, pinged());
        // the update check ran, and its data asks for no newer version
        assertTrue(AppPrefs.isUpdateChecked(app));
        assertNull(phone.dialog());
    }

    @Test
    public void updateDialogShowsWhenTheDataAsksForIt() throws Exception {
        startServers(base.getPort());
        // Gson's parser accepts the unquoted keys and single quotes; an app_ver_min of 2 makes the
        // check ask for an update.
        api.setUpdates(JsonParser.parseString("{app_ver_min: 2, app_ver_name: '2.0', desc: 'New'}").getAsJsonObject());
        Phone phone = boot();
        assertTrue(phone.dialog() instanceof UpdateDialog);
        phone.tap("btn_close_update");
        assertTrue(AppPrefs.isUpdateClosed(app));
    }

    @Test
    public void refusedActivationMeansLoginExpired() throws Exception {
        // A one-element array lets the anonymous handler read a status that the test changes
        // later.
        final int[] status = {400};
        // Every request to the configured API address gets this status and no body, a length of -1
        // meaning none.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        refusing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(status[0], -1);
                exchange.close();
            }
        });
        refusing.start();
        try {
            VpnManager manager = VpnManager.peekInstance();
            final List<String> calls = new ArrayList<>();
            // A dynamic proxy records the name of every VpnStateListener callback, so the test
            // sees exactly which ones fire.
            manager.addListener((VpnStateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{VpnStateListener.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            calls.add(method.getName());
                            return null;
                        }
                    }));
            // run() blocks the test thread until registration ends, so the expiry flag can be read
            // right after it.
            new DeviceRegisterThread(app, true).run();
            assertTrue(manager.isLoginExpired());
            // A null prepare result means the VPN permission needs no prompt; a connect with the
            // login expired then fires onVpnPrepared and no other callback.
            ShadowVpnService.setPrepareResult(null);
            manager.connect();
            shadowOf(getMainLooper()).idle();
            assertEquals("[onVpnPrepared]", calls.toString());
            // any other failure is no expiry
            status[0] = 500;
            new DeviceRegisterThread(app, true).run();
            assertFalse(manager.isLoginExpired());
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void listIsFetchedOnlyWhenStale() throws Exception {
        startServers(base.getPort());
        // Ages of 749 and 751 minutes sit one minute either side of 12 h 30 min; only the older
        // list is fetched again and gets a newer fetch time.
        long[] ages = {12 * 60 + 29, 12 * 60 + 31};
        for (long age : ages) {
            long fetched = System.currentTimeMillis() - age * 60000L;
            // the list was last fetched age minutes ago
            app.getSharedPreferences("app_prefs", 0).edit().putLong("server_fetch_time", fetched).commit();
            new DeviceRegisterThread(app, false, false).run();
            assertEquals(age > 12 * 60 + 30, AppPrefs.getServerFetchTime(app) > fetched);
        }
    }

    @Test
    public void downApiFallsBackToTheCachedList() throws Exception {
        // With the API server on the next port, registration reaches nothing, yet the cached list
        // still gives 4 pinged servers and the fetch time stays 0.
        startServers(base.getPort() + 1);
        new DeviceRegisterThread(app, true).run();
        assertEquals(4, pinged());
        assertEquals(0, AppPrefs.getServerFetchTime(app));
    }

    @Test
    public void bestServerIsTheFastestRunningOne() {
        // a and d are running with delays 50 and 30, b has the lowest delay, 10, but is not
        // running, and c is running with no delay, so d is picked.
        ServiceListResponse list = (ServiceListResponse) GsonUtil.toModel("{config: {}, server: ["
                + "{ip: a, is_running: true, pingDelay: 50}, {ip: b, pingDelay: 10},"
                + "{ip: c, is_running: true}, {ip: d, is_running: true, pingDelay: 30}]}", ServiceListResponse.class);
        assertEquals("d", ServerListUtils.pickBestServer(list).server.getIp());
        // With every delay set to -1, the pick is a, which is first in the list and running.
        for (Server server : list.getServer()) server.setPingDelay(-1);
        assertEquals("a", ServerListUtils.pickBestServer(list).server.getIp());
        for (Server server : list.getServer()) server.setIs_running(false);
        // With no server running there is nothing to pick and the result is null.
        assertNull(ServerListUtils.pickBestServer(list));
    }
}
