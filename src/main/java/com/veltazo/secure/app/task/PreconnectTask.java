package com.veltazo.secure.app.task;

import android.content.Context;
import android.text.TextUtils;

import com.veltazo.lib.utils.GsonUtil;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.storage.AppPrefs;
import com.veltazo.secure.vpn.ServerListUtils;
import com.veltazo.secure.vpn.VpnManager;

/**
 * Runs at app start: gives VpnManager the stored server list (or the bundled one) when it has none
 * yet, so a connect can start before the device registration finishes.
 */
public class PreconnectTask extends Thread {
    private Context context;

    public PreconnectTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        VpnManager vpnManager = VpnManager.peekInstance();
        if (vpnManager == null || vpnManager.hasServers()) {
            return;
        }

        ServiceListResponse serviceList = null;
        String json = AppPrefs.getServerListJson(context);
        if (!TextUtils.isEmpty(json)) {
            serviceList = (ServiceListResponse) GsonUtil.toModel(json, ServiceListResponse.class);
        }
        if (serviceList == null) {
            serviceList = ServerListUtils.loadServerList(context, "cache_server_0");
        }
        if (serviceList == null) {
            return;
        }

        // setServiceList locks the manager too, so a fresher list set meanwhile is not replaced.
        synchronized (vpnManager) {
            if (!vpnManager.hasServers()) {
                vpnManager.setServiceList(serviceList, false);
            }
        }
    }
}
