package com.veltazo.secure.net.response;

import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.secure.vpn.model.Server;

import java.util.List;

/**
 * The server list: the tunnel settings shared by all servers and the servers themselves.
 * toString gives the JSON that is cached and read back.
 */
public class ServiceListResponse {
    private Config config;
    private List<Server> server;

    public Config getConfig() {
        return config;
    }

    public List<Server> getServer() {
        return server;
    }

    @Override
    public String toString() {
        return GsonUtil.toJson(this);
    }

    /**
     * DNS servers, MTU and ports of the tunnel.
     */
    public static class Config {
        private List<String> dns_server;
        private int tun_mtu;
        private List<Integer> udp_port;
        private List<Integer> tcp_port;

        public List<String> getDns_server() {
            return dns_server;
        }

        public int getTun_mtu() {
            return tun_mtu;
        }

        public List<Integer> getUdp_port() {
            return udp_port;
        }

        public List<Integer> getTcp_port() {
            return tcp_port;
        }
    }
}
