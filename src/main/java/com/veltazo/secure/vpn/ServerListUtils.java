package com.veltazo.secure.vpn;

import android.content.Context;
import android.text.TextUtils;

import com.veltazo.lib.model.Ping;
import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.lib.utils.Log;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.vpn.model.Server;
import com.veltazo.secure.vpn.model.VpnServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a server list (from an asset or an answer) and picks from it: the running servers, the
 * ones to ping, the best one, and the ports of the tunnel.
 */
public class ServerListUtils {

    public static ServiceListResponse loadServerList(Context context, String assetName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return (ServiceListResponse) GsonUtil.toModel(out.toString("UTF-8"), ServiceListResponse.class);
        } catch (Exception e) {
            Log.printException(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Indexes into toPingList of the servers that run.
     */
    public static int[] getPingIndexes(ServiceListResponse response) {
        List<Integer> indexes = new ArrayList<>();
        if (response != null && response.getServer() != null) {
            List<Server> servers = response.getServer();
            for (int i = 0; i < servers.size(); i++) {
                if (servers.get(i).is_running()) {
                    indexes.add(i);
                }
            }
        }
        int[] result = new int[indexes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indexes.get(i);
        }
        return result;
    }

    /**
     * One entry per server, in list order, aimed at the first TCP port of the tunnel.
     */
    public static List<Ping> toPingList(ServiceListResponse response) {
        List<Ping> pings = new ArrayList<>();
        if (response == null || response.getServer() == null) {
            return pings;
        }
        List<Integer> tcpPorts = getTcpPorts(response);
        int port = tcpPorts.isEmpty() ? 0 : tcpPorts.get(0);
        for (Server server : response.getServer()) {
            pings.add(new Ping(server.getIp(), port));
        }
        return pings;
    }

    public static boolean hasSuccessfulPing(List<Ping> pings) {
        if (pings != null) {
            for (Ping ping : pings) {
                if (ping.pingDelay > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The running server with the lowest ping; the first running one when none was pinged; null
     * when none runs.
     */
    public static VpnServer pickBestServer(ServiceListResponse response) {
        Server best = lowestPing(runningServers(response));
        return best == null ? null : new VpnServer(best);
    }

    public static boolean containsServer(VpnServer vpnServer, ServiceListResponse response) {
        for (Server server : runningServers(response)) {
            if (TextUtils.equals(server.getIp(), vpnServer.server.getIp())) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasSameArea(VpnServer vpnServer, ServiceListResponse response) {
        return findSameAreaServer(vpnServer.server, response) != null;
    }

    /**
     * The running server of the same country and area with the lowest ping, or null.
     */
    public static Server findSameAreaServer(Server target, ServiceListResponse response) {
        List<Server> sameArea = new ArrayList<>();
        for (Server server : runningServers(response)) {
            if (TextUtils.equals(server.getCountry(), target.getCountry()) && sameArea(server.getArea(), target.getArea())) {
                sameArea.add(server);
            }
        }
        return lowestPing(sameArea);
    }

    public static List<Integer> getUdpPorts(ServiceListResponse response) {
        List<Integer> ports = new ArrayList<>();
        if (response != null && response.getConfig() != null && response.getConfig().getUdp_port() != null) {
            ports.addAll(response.getConfig().getUdp_port());
        }
        return ports;
    }

    public static List<Integer> getTcpPorts(ServiceListResponse response) {
        List<Integer> ports = new ArrayList<>();
        if (response != null && response.getConfig() != null && response.getConfig().getTcp_port() != null) {
            ports.addAll(response.getConfig().getTcp_port());
        }
        return ports;
    }

    /**
     * The running servers in list order.
     */
    public static List<VpnServer> getVpnServers(ServiceListResponse response) {
        List<VpnServer> vpnServers = new ArrayList<>();
        for (Server server : runningServers(response)) {
            vpnServers.add(new VpnServer(server));
        }
        return vpnServers;
    }

    /**
     * The time a list screen is built at; it is passed back to getServerList and estimateDelay.
     */
    public static long getServerTime() {
        return System.currentTimeMillis();
    }

    /**
     * The servers the list screen shows: the running ones, in list order.
     */
    public static List<Server> getServerList(ServiceListResponse response, long time) {
        return runningServers(response);
    }

    /**
     * The delay to expect from a server: its measured ping grown by its load in percent (80 ms at
     * load 50 gives 120). A ping that was not measured (0 or less) is returned as it is.
     */
    public static float estimateDelay(int randomPing, int load, long time) {
        if (randomPing <= 0) {
            return randomPing;
        }
        return randomPing * (1f + load / 100f);
    }

    private static List<Server> runningServers(ServiceListResponse response) {
        List<Server> running = new ArrayList<>();
        if (response != null && response.getServer() != null) {
            for (Server server : response.getServer()) {
                if (server.is_running()) {
                    running.add(server);
                }
            }
        }
        return running;
    }

    private static Server lowestPing(List<Server> servers) {
        Server best = null;
        for (Server server : servers) {
            if (server.getPingDelay() > 0 && (best == null || server.getPingDelay() < best.getPingDelay())) {
                best = server;
            }
        }
        if (best == null && !servers.isEmpty()) {
            best = servers.get(0);
        }
        return best;
    }

    private static boolean sameArea(String area, String other) {
        return TextUtils.isEmpty(area) ? TextUtils.isEmpty(other) : TextUtils.equals(area, other);
    }
}
