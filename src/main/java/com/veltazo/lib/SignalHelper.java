package com.veltazo.lib;

import android.content.Context;
import android.content.Intent;

import com.veltazo.lib.model.Ping;
import com.veltazo.lib.model.VpnConfig;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the VPN service with its config, keeps the session's traffic counters, and measures
 * servers by the time a TCP connection to them takes.
 */
public class SignalHelper {
    public static final String EXTRA_CONFIG = "vpn_config";
    private static SignalHelper instance;
    private long received, sent;

    public static synchronized SignalHelper getInstance() {
        if (instance == null) instance = new SignalHelper();
        return instance;
    }

    public void startVpn(Context context, VpnConfig config, Class<?> serviceClass) {
        synchronized (this) {
            received = 0;
            sent = 0;
        }
        context.startService(new Intent(context, serviceClass).putExtra(EXTRA_CONFIG, config));
    }

    /**
     * {received bytes, sent bytes} of the current session.
     */
    public synchronized long[] getStat() {
        return new long[]{received, sent};
    }

    public synchronized void addStat(long received, long sent) {
        this.received += received;
        this.sent += sent;
    }

    /**
     * Sets pingDelay of each chosen ping to its fastest of times connects, or -1 when none
     * connected. The pings run in parallel; this returns when all are done.
     */
    public void testPing(final List<Ping> pings, int[] indexes, final int times) {
        List<Thread> threads = new ArrayList<>();
        for (final int index : indexes) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Ping ping = pings.get(index);
                    int best = -1;
                    for (int i = 0; i < times; i++) {
                        long start = System.nanoTime();
                        Socket socket = new Socket();
                        try {
                            socket.connect(new InetSocketAddress(ping.ip, ping.port), 2000);
                            int delay = (int) Math.max(1, (System.nanoTime() - start) / 1000000);
                            best = best < 0 ? delay : Math.min(best, delay);
                        } catch (Exception e) {
                            // this try failed
                        } finally {
                            try {
                                socket.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    ping.pingDelay = best;
                }
            };
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
