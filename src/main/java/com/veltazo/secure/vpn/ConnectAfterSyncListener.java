/*
 * Serves as the follow-up listener for selectServer's disconnect. It passes each callback on to an
 * optional wrapped listener. On success it also starts the VPN service with a config built from
 * the newly chosen current server, and sets the ERROR state if starting throws.
 */
package com.veltazo.secure.vpn;

import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.utils.BaseTask;
import com.veltazo.secure.service.SecureService;

class ConnectAfterSyncListener implements BaseTask.OnTaskListener {
    final VpnManager manager;
    final BaseTask.OnTaskListener listener;

    ConnectAfterSyncListener(VpnManager manager, BaseTask.OnTaskListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onPrepare() {
        if (this.listener != null) {
            this.listener.onPrepare();
        }
    }

    @Override
    public void onSuccess(Object obj) {
        if (this.listener != null) {
            this.listener.onSuccess(obj);
        }
        try {
            // This runs after the wrapped listener's onSuccess, so that listener has already been
            // told of success even if starting fails here.
            SignalHelper.getInstance().startVpn(manager.context,
                    this.manager.createConfig(manager.getRegisterResponse()), SecureService.class);
        } catch (Throwable th) {
            this.manager.setState(VpnState.ERROR);
        }
    }

    @Override
    public void onError() {
        if (this.listener != null) {
            this.listener.onError();
        }
    }
}
