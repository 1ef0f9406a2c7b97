/*
 * After a successful disconnect, posts DisconnectNotifier to the manager's handler; prepare and
 * error are inherited no-ops.
 */
package com.veltazo.secure.vpn;

class DisconnectAfterSyncListener extends VpnManager.EmptyTaskListener {
    final VpnManager manager;

    DisconnectAfterSyncListener(VpnManager manager) {
        manager.super();
        this.manager = manager;
    }

    @Override
    public void onSuccess(Object obj) {
        super.onSuccess(obj);
        manager.handler.post(manager.new DisconnectNotifier());
    }
}
