/*
 * After a successful disconnect, posts ResetNotifier, which clears the saved connect time and
 * reports onVpnStopped.
 */
package com.veltazo.secure.vpn;

class ResetAfterSyncListener extends VpnManager.EmptyTaskListener {
    final VpnManager manager;

    ResetAfterSyncListener(VpnManager manager) {
        manager.super();
        this.manager = manager;
    }

    @Override
    public void onSuccess(Object obj) {
        super.onSuccess(obj);
        manager.handler.post(manager.new ResetNotifier());
    }
}
