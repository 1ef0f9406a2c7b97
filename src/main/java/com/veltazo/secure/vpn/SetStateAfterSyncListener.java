/*
 * Sets the stored state on the manager only when the disconnect task succeeds; on error the state
 * is left unchanged.
 */
package com.veltazo.secure.vpn;

class SetStateAfterSyncListener extends VpnManager.EmptyTaskListener {
    final VpnManager manager;
    final VpnState state;

    SetStateAfterSyncListener(VpnManager manager, VpnState state) {
        manager.super();
        this.manager = manager;
        this.state = state;
    }

    @Override
    public void onSuccess(Object obj) {
        super.onSuccess(obj);
        manager.setState(this.state);
    }
}
