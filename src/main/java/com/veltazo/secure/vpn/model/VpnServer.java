package com.veltazo.secure.vpn.model;

/**
 * A server VpnManager can connect to. The inner server may be replaced in place when the list
 * changes.
 */
public class VpnServer {
    public Server server;

    public VpnServer(Server server) {
        this.server = server;
    }
}
