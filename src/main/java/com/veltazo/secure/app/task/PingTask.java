/*
 * Pings the server's IP on the first TCP port of VpnManager's current list config through
 * SignalHelper and writes the measured delay back onto that server. It does nothing when there is
 * no server or VpnManager has no instance yet.
 */
package com.veltazo.secure.app.task;

import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.model.Ping;
import com.veltazo.secure.vpn.ServerListUtils;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.model.VpnServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures one server's delay on its VPN port and stores it on the server.
 */
public class PingTask extends Thread {
    private VpnServer vpnServer;

    public PingTask(VpnServer vpnServer) {
        this.vpnServer = vpnServer;
    }

    @Override
    public void run() {
        VpnManager vpnManager = VpnManager.peekInstance();
        if (vpnServer == null || vpnServer.server == null || vpnManager == null) {
            return;
        }

        List<Integer> ports = ServerListUtils.getTcpPorts(vpnManager.getServiceList());
        List<Ping> pings = new ArrayList<>();
        pings.add(new Ping(vpnServer.server.getIp(), ports.get(0)));
        // The index array names the single entry to test; its pingDelay is read as soon as this
        // call returns.
        SignalHelper.getInstance().testPing(pings, new int[]{0}, 3);
        vpnServer.server.setPingDelay(pings.get(0).pingDelay);
    }
}
