/*
 * Tests the server list screen, manual connect mode and its failover, the signal icons and row
 * highlighting in ServerListAdapter, and the per-app switches that keep packages out of the
 * tunnel. start() starts ApiServer and VpnServerStandIn, stores consent, boots MainActivity and
 * caches the VpnManager. The signal-row and switch tests build adapters directly without servers;
 * since start() sets vpn right after api, tearDown stops both whenever api is set.
 */
package com.veltazo.secure;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.veltazo.lib.utils.model.AppInfo;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.adapter.AppListAdapter;
import com.veltazo.secure.adapter.ServerListAdapter;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.storage.AppPrefs;
import com.veltazo.secure.vpn.ServerListUtils;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.VpnState;
import com.veltazo.secure.vpn.model.Server;
import com.veltazo.secure.vpn.model.VpnServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.ApiServer;
import host.Phone;
import host.ShadowVpnServiceBuilder;
import host.VpnServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerAndAppListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer api;
    private VpnServerStandIn vpn;
    private Phone phone;
    /**
     * Cached by start(); the signal-row test sets it itself through getInstance, as it never boots
     * the phone.
     */
    private VpnManager manager;

    @After
    public void tearDown() {
        Phone.exit();
        if (api != null) {
            vpn.stop();
            api.stop();
        }
    }

    private void start() throws Exception {
        api = ApiServer.start(app.getString(R.string.api_base_url));
        vpn = VpnServerStandIn.start(api);
        AppPrefs.setGdprAccepted(app);
        phone = Phone.boot(MainActivity.class);
        phone.settle(10000);
        manager = VpnManager.peekInstance();
    }

    @Test
    public void pickedServerOfAnotherCountryIsReconnectedInManualMode() throws Exception {
        start();
        phone.tap("vpn_connect");
        // The first connect is automatic; opening the country list and going back without a pick
        // keeps MODE_AUTO with one token accepted.
        phone.settle(5000);
        phone.tap("icon_country");
        phone.settle(500);
        phone.back();
        phone.settle(3000);
        assertEquals(VpnManager.MODE_AUTO, manager.getConnectMode());
        assertEquals(1, vpn.acceptedTokens().size());

        phone.tap("icon_country");
        phone.settle(500);
        // JP, or GB when JP was the automatic choice
        boolean jp = !"JP".equals(manager.getCurrentServer().server.getCountry());
        Server picked = (Server) ((ListView) phone.find("list_services")).getAdapter().getItem(jp ? 2 : 3);
        // Every other server is stopped, so the reconnect can only land on the picked one.
        for (VpnServer other : manager.getServers()) {
            if (other.server != picked) vpn.stopServer(other.server.getIp());
        }
        // The row tag's index is the same adapter position the picked server was read from.
        phone.tap("item_layout#" + (jp ? 2 : 3));
        phone.settle(6000);
        assertEquals(VpnManager.MODE_MANUAL, manager.getConnectMode());
        assertEquals(picked.getIp(), manager.getCurrentServer().server.getIp());
        // The pick makes a second connect with a second accepted token, in MODE_MANUAL, and the
        // country icon shows the picked flag.
        assertEquals(2, vpn.acceptedTokens().size());
        assertEquals(jp ? R.drawable.flag_jp : R.drawable.flag_gb,
                shadowOf(((ImageView) phone.find("icon_country")).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void manualFailOverStaysInTheChosenCountryAndArea() throws Exception {
        start();
        // US .2, JP Osaka .3, JP Tokyo .4 (down, so not pinged), JP Tokyo .5
        List<Server> list = manager.getServiceList().getServer();
        list.get(1).setCountry("JP");
        list.get(1).setArea("Osaka");
        list.get(3).setCountry("JP");
        list.get(3).setArea("Tokyo");
        vpn.stopServer("127.0.0.4");
        // The stopped server's delay is set to -1 so it counts as not pinged.
        list.get(2).setPingDelay(-1);
        manager.setConnectMode(VpnManager.MODE_MANUAL);
        // Starting from area Tokyo the connect lands on .5, the other JP Tokyo server; with an
        // empty area it lands on .3, the JP Osaka one.
        String[][] cases = {{"Tokyo", "127.0.0.5"}, {"", "127.0.0.3"}};
        for (String[] c : cases) {
            list.get(2).setArea(c[0]);
            manager.setCurrentServer(new VpnServer(list.get(2)));
            manager.connect();
            // Waits up to 60 × 200 ms, about 12 s, for CONNECTED.
            for (int t = 0; t < 60 && manager.getState() != VpnState.CONNECTED; t++) {
                phone.settle(200);
            }
            assertEquals(VpnState.CONNECTED, manager.getState());
            assertEquals(c[1], manager.getCurrentServer().server.getIp());
            // Stops and settles between cases so the next connect starts from a disconnected
            // manager.
            manager.stopVpn();
            phone.settle(2000);
        }
    }

    @Test
    public void serverRowsShowSignalBandsAndHighlightTheManualServer() {
        manager = VpnManager.getInstance(app);
        // The cached list is only a response object here; its servers are cleared and replaced by
        // the seven built below.
        ServiceListResponse response = ServerListUtils.loadServerList(app, "cache_server_0");
        List<Server> list = response.getServer();
        list.clear();
        // delay = randomPing * (1 + load / 100); all JP Tokyo but 1 Osaka, 2 US, 3 VIP, 4 null, 6 ""
        int[] ping = {170, 300, 570, 1450, 1451, 100, -1};
        // Row 5 has ping 100 and load 80, so its delay is 100 × 1.8 = 180, just above row 0's 170
        // with five bars, and it shows four; the step from two bars to one lies between 1450 and
        // 1451, and -1 shows one bar.
        int[] signal = {5, 4, 3, 2, 1, 4, 1};
        for (int i = 0; i < 7; i++) {
            Server s = new Server();
            s.setIs_running(true);
            s.setCountry(i == 2 ? "US" : "JP");
            s.setArea(i == 1 ? "Osaka" : i == 4 ? null : i == 6 ? "" : "Tokyo");
            s.setIs_vip(i == 3);
            s.setRandomPing(ping[i]);
            s.setLoad(i == 5 ? 80 : 0);
            list.add(s);
        }
        ServerListAdapter adapter = new ServerListAdapter(app);
        adapter.updateServers(response);
        // One character per row, '1' meaning highlighted: in manual mode JP Tokyo highlights rows
        // 0 and 5 but not VIP row 3, an empty area highlights rows 4 (null area) and 6 (empty
        // area), and auto mode highlights none.
        String[] highlighted = {"1000010", "0000101", "0000000"};
        for (int pass = 0; pass < 3; pass++) {
            Server current = new Server();
            current.setCountry("JP");
            current.setArea(pass == 0 ? "Tokyo" : "");
            manager.setCurrentServer(new VpnServer(current));
            manager.setConnectMode(pass < 2 ? VpnManager.MODE_MANUAL : VpnManager.MODE_AUTO);
            for (int i = 0; i < 7; i++) {
                // A null convertView gives a fresh view for each row, so nothing carries over from
                // the row before.
                View row = adapter.getView(i, null, new FrameLayout(app));
                // The expected icon is looked up by name, from img_signal01 to img_signal05.
                int icon = app.getResources().getIdentifier("img_signal0" + signal[i], "drawable", app.getPackageName());
                assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.img_signal)).getDrawable()).getCreatedFromResId());
                int color = highlighted[pass].charAt(i) == '1' ? R.color.color_default_service_bg : R.color.color_white;
                assertEquals(pass + ":" + i, app.getColor(color), ((ColorDrawable) row.getBackground()).getColor());
            }
        }
    }

    @Test
    public void appSwitchedOffBypassesTheReconnectedTunnel() throws Exception {
        // Two launcher activities, org.Alpha and org.Beta, are registered in the package manager
        // so they appear in the app list.
        for (String name : new String[]{"Alpha", "Beta"}) {
            ResolveInfo info = new ResolveInfo();
            info.nonLocalizedLabel = name;
            info.activityInfo = new ActivityInfo();
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = "org." + name;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        }
        start();
        phone.tap("vpn_connect");
        phone.settle(5000);
        phone.tap("menu_vpn_setting");
        phone.settle(1000);
        // Switching off the second row and leaving the page reconnects the tunnel with org.Beta as
        // its only disallowed app.
        phone.tap("app_switch#1");
        phone.back();
        phone.settle(5000);
        assertEquals(Collections.singletonList("org.Beta"), ShadowVpnServiceBuilder.getDisallowedApps());
    }

    @Test
    public void appSwitchFlipsThePackageAndSetAllSelectedSwitchesEveryApp() {
        Set<String> off = new HashSet<>();
        AppListAdapter adapter = new AppListAdapter(new ContextThemeWrapper(app, R.style.AppTheme), null);
        // The adapter edits the off set passed in here, which is why the assertions read that same
        // set.
        adapter.setData(Arrays.asList(new AppInfo("a", "A", null), new AppInfo("b", "B", null)), off);
        AppListAdapter.AppHolder holder = adapter.createHolder(new FrameLayout(app), 0);
        ImageView toggle = (ImageView) holder.itemView.findViewById(R.id.app_switch);
        // Rebinding row 1 before and after each click shows its current state: the first click
        // adds b and shows the off icon, and the second removes it and shows the on icon.
        for (int i = 0; i < 2; i++) {
            adapter.bindHolder(holder, 1);
            toggle.performClick();
            adapter.bindHolder(holder, 1);
            assertEquals(i == 0 ? Collections.singleton("b") : Collections.emptySet(), off);
            assertEquals(i == 0 ? R.drawable.img_notification_switch_off : R.drawable.img_notification_switch_on,
                    shadowOf(toggle.getDrawable()).getCreatedFromResId());
        }
        // false puts every package in the off set, and true empties it.
        adapter.setAllSelected(false);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), off);
        adapter.setAllSelected(true);
        assertEquals(Collections.emptySet(), off);
    }
}
