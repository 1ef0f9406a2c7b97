package com.veltazo.secure.vpn;

/**
 * The states VpnManager moves through; listeners get each change through onStateChanged.
 */
public enum VpnState {
    IDLE, CONNECTING, CONNECTED, DISCONNECT, ERROR, FAIL, NET_ERROR
}
