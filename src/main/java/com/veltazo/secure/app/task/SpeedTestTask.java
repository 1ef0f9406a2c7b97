package com.veltazo.secure.app.task;

import android.content.Context;

import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.model.Ping;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.vpn.ServerListUtils;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.model.Server;

import java.util.List;

/**
 * The splash's speed test: pings the running servers of VpnManager's list and stores each delay
 * (and its jittered display value) on the server. One runs at a time.
 */
public class SpeedTestTask extends Thread {
    private static volatile boolean running = false;

    private Context context;

    public SpeedTestTask(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void start() {
        if (!running) {
            running = true;
            super.start();
        }
    }

    @Override
    public void run() {
        try {
            ServiceListResponse serviceList = VpnManager.getInstance(context).getServiceList();
            if (serviceList == null || serviceList.getServer() == null) {
                return;
            }

            List<Server> servers = serviceList.getServer();
            List<Ping> pings = ServerListUtils.toPingList(serviceList);
            int[] indexes = ServerListUtils.getPingIndexes(serviceList);
            SignalHelper.getInstance().testPing(pings, indexes, 3);

            for (int index : indexes) {
                int delay = pings.get(index).pingDelay;
                // Failed pings keep their negative value; others get up to max(10, delay/10) ms of
                // jitter.
                int randomPing = delay < 0 ? delay
                        : (int) (delay + Math.random() * Math.max(10, delay / 10));
                servers.get(index).setPingDelay(delay);
                servers.get(index).setRandomPing(randomPing);
            }
        } finally {
            running = false;
        }
    }

    public static boolean isRunning() {
        return running;
    }
}
