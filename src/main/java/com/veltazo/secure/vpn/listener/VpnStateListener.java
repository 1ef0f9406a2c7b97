/*
 * Declares the callbacks through which VpnManager reports permission requests, connection steps,
 * state and server changes, and button and progress switches to its screen. An implementer must
 * provide every one of them.
 */
package com.veltazo.secure.vpn.listener;

import com.veltazo.secure.vpn.VpnState;
import com.veltazo.secure.vpn.model.VpnServer;

/**
 * What VpnManager tells the screen; every call but onProgressSpeedChanged is posted to the
 * manager's handler.
 */
public interface VpnStateListener {
    void onRequestPermission();

    void onServicesInvalid();

    void onStartConnect();

    void onShowCancelDialog();

    void onVpnPrepared();

    void onConnected();

    void onDisconnected(VpnServer server);

    void onDisconnectClick();

    void onVpnStopped();

    void onButtonEnabled(boolean enabled);

    /**
     * Receives each VpnState the manager moves to.
     */
    void onStateChanged(VpnState status);

    void onServerChanged(VpnServer server);

    void onServerTested(VpnServer server);

    void onProgressSpeedChanged(boolean enabled);

    void onP2pWarning();

    void onResetProgress();
}
