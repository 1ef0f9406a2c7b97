/*
 * The start harness: plays the host's part the way a person uses the phone. It starts the API and
 * VPN server stand-ins, boots the app in Robolectric (its Application, then MainActivity), lets it
 * run, then taps the views named in -Dtaps (ids, "name#n" for the n-th), and after each step writes
 * target/apphost/NN-step.png and prints one line of what the screen shows ("back" presses back).
 * Run: mvn -q test -Dtest=AppHost -Dtaps=btn_accept,vpn_connect
 */
package host;

import com.veltazo.secure.R;
import com.veltazo.secure.activity.MainActivity;
import com.veltazo.secure.vpn.VpnManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private int step = 0;

    @Test
    public void run() throws Exception {
        ApiServer api = ApiServer.start(RuntimeEnvironment.getApplication().getString(R.string.api_base_url));
        VpnServerStandIn vpn = VpnServerStandIn.start(api);
        try {
            Phone phone = Phone.boot(MainActivity.class);
            phone.settle(12000);
            show(phone, "start");
            String taps = System.getProperty("taps", "");
            for (String tap : taps.split(",")) {
                if (tap.trim().isEmpty()) continue;
                if (tap.trim().equals("back")) {
                    phone.back();
                } else {
                    phone.tap(tap.trim());
                }
                phone.settle(13000);
                show(phone, tap.trim());
            }
        } finally {
            vpn.stop();
            api.stop();
        }
    }

    private void show(Phone phone, String name) throws Exception {
        step++;
        phone.screenshot(new File(String.format("target/apphost/%02d-%s.png", step, name.replace(':', '_'))));
        VpnManager manager = VpnManager.peekInstance();
        StringBuilder pings = new StringBuilder();
        for (com.veltazo.secure.vpn.model.VpnServer server : manager.getServers()) {
            pings.append(' ').append(server.server.getCountry()).append('=').append(server.server.getPingDelay()).append("ms");
        }
        boolean fetched = com.veltazo.secure.storage.AppPrefs.getServerFetchTime(phone.top()) > 0;
        System.out.println(String.format("[%02d %s] vpn=%s servers=%d%s (%s list) %s", step, name, manager.getState(),
                manager.getServers().size(), pings, fetched ? "API's" : "cached", phone.describe()));
        for (android.content.Intent intent : phone.outside) {
            System.out.println("   handed to another app: " + intent + " " + intent.getExtras());
            android.content.Intent inner = intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
            if (inner != null) System.out.println("     holding: " + inner + " " + inner.getExtras());
        }
        phone.outside.clear();
        if (manager.getConnectMode() == VpnManager.MODE_MANUAL) {
            System.out.println("   chosen server: " + manager.getCurrentServer().server.getCountry() + " "
                    + manager.getCurrentServer().server.getIp());
        }
        if (!ShadowVpnServiceBuilder.getDisallowedApps().isEmpty()) {
            System.out.println("   tunnel leaves out: " + ShadowVpnServiceBuilder.getDisallowedApps());
        }
    }
}
