/*
 * Keeps one Session at a time in the session field. onStartCommand closes the previous one, sets
 * OPENING in the static sessionState and starts a new Session thread. That thread sets up the TUN
 * interface and the server connection, then relays in both directions with a second pump thread.
 * The static instance and sessionState let other code check the tunnel through isConnected and
 * getSessionState without holding the service. Whichever relay thread finishes first calls end,
 * which records the final state, closes every held resource, stops the service for that start id
 * and may post a report to the main thread; stopTunnel and onDestroy close the session directly
 * and post no report.
 */
package com.veltazo.secure.service;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.model.VpnConfig;
import com.veltazo.lib.utils.Log;
import com.veltazo.secure.storage.AppPrefs;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.VpnState;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * The VPN service: builds the TUN interface from the VpnConfig it is started with, opens a session
 * to the server (one handshake line, then raw bytes both ways) and relays between the two,
 * reporting the bytes to SignalHelper. A session that ends by itself is reported to VpnManager.
 */
public class SecureService extends VpnService {
    /**
     * Values of sessionState: NONE when idle or after an accepted session ends, OPENING from a
     * start until the server answers, ACCEPTED once it answers OK, FAILED when a session ends on
     * an error or refusal before that OK.
     */
    public static final int SESSION_NONE = 0;
    public static final int SESSION_OPENING = 1;
    public static final int SESSION_ACCEPTED = 2;
    public static final int SESSION_FAILED = 3;

    private static final String TAG = "SecureService";
    /**
     * The interface gets only this address, as a /32, and buildTunnel routes all IPv4 traffic to
     * it.
     */
    private static final String TUN_ADDRESS = "10.8.0.2";
    /**
     * Milliseconds allowed for the TCP connect to the server before it throws and the session ends
     * as FAILED.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * Milliseconds close waits for each relay thread; after that it moves on whether or not the
     * thread has finished.
     */
    private static final int JOIN_TIMEOUT = 2000;
    /**
     * Milliseconds a relay sleeps after a read of 0 before it reads again.
     */
    private static final int IDLE_SLEEP = 20;
    /**
     * 32767 bytes: the relay buffer size, so one read moves at most this many bytes.
     */
    private static final int MAX_PACKET_SIZE = Short.MAX_VALUE;
    /**
     * A ping-trusted start (VpnManager.isPingTestNeeded) counts as connected 160 ms after its launch.
     */
    private static final int PING_VERDICT_DELAY = 160;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that object; volatile
     * because the session threads and outside callers read it from other threads.
     */
    private static volatile SecureService instance;
    /**
     * Written by the main thread, both relay threads and stopTunnel without a common lock;
     * volatile so each reader sees the latest write.
     */
    private static volatile int sessionState = SESSION_NONE;

    /**
     * Guarded by the service's monitor; closeSession takes it out under that lock, so only one
     * caller gets a given session to close.
     */
    private Session session;

    /**
     * OPENING counts as connected, so this is true from the start command on, before the server
     * has accepted, as long as a service instance exists.
     */
    public static boolean isConnected() {
        // Read once so both comparisons test the same value.
        int state = sessionState;
        return instance != null && (state == SESSION_OPENING || state == SESSION_ACCEPTED);
    }

    public static int getSessionState() {
        return sessionState;
    }

    /**
     * Closes the session and the TUN interface and stops the service. Returns once both are closed.
     */
    public static void stopTunnel() {
        // Local copy, since onDestroy on the main thread may clear instance meanwhile.
        SecureService service = instance;
        if (service != null) {
            // Closes the session on the caller's thread before stopSelf, so the session is not
            // left running until onDestroy.
            service.closeSession();
            service.stopSelf();
        }
        // Set even when no service exists, so a leftover FAILED or OPENING is cleared.
        sessionState = SESSION_NONE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnConfig config = (VpnConfig) intent.getSerializableExtra(SignalHelper.EXTRA_CONFIG);
        // A new start replaces the running session.
        closeSession();
        // Published before the thread starts, so isConnected is already true while the handshake
        // runs.
        sessionState = SESSION_OPENING;
        Session next = new Session(config, startId);
        // Assigned under the lock closeSession takes, so a concurrent close sees either no session
        // or this one.
        synchronized (this) {
            session = next;
        }
        next.start();
        // The system does not restart the service on its own after killing it; a new start must
        // come through an Intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        closeSession();
        // A newer service object may already have set instance; only the current one clears it.
        if (instance == this) {
            instance = null;
            // FAILED stays, so the connect check still sees why the session ended.
            if (sessionState != SESSION_FAILED) {
                sessionState = SESSION_NONE;
            }
        }
        super.onDestroy();
    }

    /**
     * Tells VpnManager on the main thread that the session ended by itself. While a ping-trusted
     * start still waits for its verdict, the report follows that verdict.
     */
    private static void reportEnded() {
        // The Runnable below is posted to the main looper and may repost itself through this same
        // handler.
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                // No VpnManager yet means there is nobody to tell, so nothing is reported.
                VpnManager manager = VpnManager.peekInstance();
                if (manager == null) {
                    return;
                }
                // Any state other than CONNECTING, including a connected one, is reported as a
                // failed connect. CONNECTING without the ping check reports nothing here.
                if (manager.getState() != VpnState.CONNECTING) {
                    manager.onConnectFailed();
                } else if (manager.isPingEnabled()) {
                    // Reposts this same Runnable, so it checks again every 160 ms until the state
                    // leaves CONNECTING and then reports.
                    main.postDelayed(this, PING_VERDICT_DELAY);
                }
            }
        });
    }

    private void closeSession() {
        Session current;
        synchronized (this) {
            current = session;
            session = null;
        }
        if (current != null) {
            // Closed outside the service lock, since Session.close can wait up to two seconds on
            // each relay thread.
            current.close();
        }
    }

    /**
     * One tunnel: its TUN interface, its server connection and the two relay threads (this one
     * carries server to TUN, pump carries TUN to server).
     */
    private class Session extends Thread {
        private final VpnConfig config;
        private final int startId;
        /**
         * Each Closeable opened for the session, in the order held; guarded by the Session's
         * monitor and shut all at once by close.
         */
        private final List<Closeable> resources = new ArrayList<>();
        /**
         * Null until the handshake succeeds; waitFor skips a null thread.
         */
        private volatile Thread pump;
        /**
         * Set by end or close. Both relay loops check it between reads, and the catch blocks use
         * it to skip logging the errors the close itself causes.
         */
        private volatile boolean closed = false;

        Session(VpnConfig config, int startId) {
            super("SecureService-session");
            this.config = config;
            this.startId = startId;
        }

        @Override
        public void run() {
            // Stays FAILED for any error before the server's OK; it becomes NONE right after the
            // OK.
            int endState = SESSION_FAILED;
            try {
                // hold registers each resource for close and refuses it, closing it, when the
                // session has already been closed.
                final ParcelFileDescriptor tun = hold(buildTunnel());
                SocketChannel channel = hold(SocketChannel.open());
                // protect keeps this socket outside the tunnel, so the server connection does not
                // loop back into the interface; false ends the session as FAILED.
                if (!protect(channel.socket())) {
                    throw new IOException("socket not protected");
                }
                // Only the first entry of config.tcpPorts is used; an empty list throws here and
                // the session ends as FAILED.
                channel.socket().connect(new InetSocketAddress(config.host, config.tcpPorts.get(0)),
                        CONNECT_TIMEOUT);
                InputStream serverIn = channel.socket().getInputStream();
                final OutputStream serverOut = channel.socket().getOutputStream();

                // Handshake: one JSON line with the device id, token and key. It is answered by
                // one line that must read exactly OK once trimmed.
                JSONObject hello = new JSONObject();
                hello.put("dev_id", config.userId);
                hello.put("dev_token", config.userToken);
                hello.put("key", config.key);
                serverOut.write((hello.toString() + "\n").getBytes("UTF-8"));
                // Null when the server closes before sending anything, which also fails the check
                // below.
                String answer = readLine(serverIn);
                if (!"OK".equals(answer)) {
                    throw new IOException("session refused: " + answer);
                }

                // Checked under the lock that end and close take, so a close during the handshake
                // is not overwritten with ACCEPTED.
                synchronized (this) {
                    if (closed) {
                        // Leaves without calling end; whoever closed the session has already dealt
                        // with the state and the service.
                        return;
                    }
                    sessionState = SESSION_ACCEPTED;
                }
                endState = SESSION_NONE;

                // Carries TUN packets to the server. When it stops, by end of stream or by an
                // error, it ends the whole session.
                pump = new Thread("SecureService-pump") {
                    @Override
                    public void run() {
                        try {
                            // false puts the byte count in the second argument of addStat.
                            relay(new FileInputStream(tun.getFileDescriptor()), serverOut, false);
                        } catch (Exception e) {
                            if (!closed) {
                                Log.w(TAG, "tunnel read ended: " + e);
                            }
                        }
                        // NONE, since this thread only runs after the server accepted.
                        end(SESSION_NONE);
                    }
                };
                pump.start();
                // This thread carries the server's bytes into the TUN interface until the server
                // closes the stream or a read or write fails.
                relay(serverIn, new FileOutputStream(tun.getFileDescriptor()), true);
            } catch (Exception e) {
                if (!closed) {
                    Log.w(TAG, "session ended: " + e);
                }
            }
            // Reached after the relay returns or after any caught error; the closed check in end
            // turns the second of the two threads' calls into a no-op.
            end(endState);
        }

        private ParcelFileDescriptor buildTunnel() throws IOException {
            Builder builder = new Builder();
            builder.setSession(config.sessionName);
            builder.setMtu(config.mtu);
            for (String dns : config.dnsServers) {
                builder.addDnsServer(dns);
            }
            builder.addAddress(TUN_ADDRESS, 32);
            // Sends all IPv4 traffic into the interface.
            builder.addRoute("0.0.0.0", 0);
            // A package that is not installed is logged and skipped, so the interface is still
            // built.
            for (String packageName : AppPrefs.getExcludedApps(SecureService.this)) {
                try {
                    builder.addDisallowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(TAG, "not installed: " + packageName);
                }
            }
            ParcelFileDescriptor tun = builder.establish();
            // establish returns null when the app has not been prepared for VPN use; this is
            // raised as an error and the session ends FAILED.
            if (tun == null) {
                throw new IOException("VPN not prepared");
            }
            return tun;
        }

        /**
         * Copies until the source ends; a read of 0 is an idle non-blocking TUN interface.
         */
        private void relay(InputStream in, OutputStream out, boolean fromServer)
                throws IOException, InterruptedException {
            // Each relay call gets its own buffer, one per direction.
            byte[] buffer = new byte[MAX_PACKET_SIZE];
            while (!closed) {
                int length = in.read(buffer);
                // -1 means the source has ended; the relay returns normally and its caller ends
                // the session.
                if (length < 0) {
                    return;
                }
                if (length == 0) {
                    // After the sleep the loop checks closed again, so a closed session leaves an
                    // idle loop at the next pass.
                    Thread.sleep(IDLE_SLEEP);
                    continue;
                }
                // Each read's bytes are written in full before the next read, and the stats get
                // the same count.
                out.write(buffer, 0, length);
                if (fromServer) {
                    SignalHelper.getInstance().addStat(length, 0);
                } else {
                    SignalHelper.getInstance().addStat(0, length);
                }
            }
        }

        /**
         * Reads one byte at a time so nothing after the newline is consumed, and the relay starts
         * exactly at the first raw byte. A last line without a newline is still returned; null
         * only when the stream ends before any byte.
         */
        private String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0 && b != '\n') {
                line.write(b);
            }
            if (b < 0 && line.size() == 0) {
                return null;
            }
            // trim also drops a trailing carriage return, so an answer ending in a CR LF pair
            // still matches OK.
            return line.toString("UTF-8").trim();
        }

        /**
         * Shares the Session's lock with close, so a resource is either in the list before close
         * runs or closed here after it.
         */
        private synchronized <T extends Closeable> T hold(T resource) throws IOException {
            if (closed) {
                resource.close();
                throw new IOException("session closed");
            }
            resources.add(resource);
            return resource;
        }

        /**
         * The session ended by itself: records how, closes it, stops the service and reports it.
         */
        private void end(int state) {
            // Read before the session state changes: while CONNECTING without the ping's trust, a
            // NetworkMonitor check decides this connect and fails over on its own.
            VpnManager manager = VpnManager.peekInstance();
            boolean monitored = manager != null && manager.getState() == VpnState.CONNECTING
                    && !manager.isPingEnabled();
            synchronized (this) {
                if (closed) {
                    return;
                }
                // Once only: the other relay thread's end is then a no-op.
                closed = true;
                // Set inside the same lock as the check, so no concurrent close can come between
                // the check and the new state.
                sessionState = state;
            }
            // From a relay thread, waitFor skips the calling thread itself but may wait up to two
            // seconds for the other one.
            close();
            // stopSelf with startId stops the service only if no later start came in, so an old
            // session ending cannot stop a newer one.
            stopSelf(startId);
            if (!monitored) {
                reportEnded();
            }
        }

        /**
         * Called by closeSession on another thread and by end on a relay thread. The relays stop
         * on the closed flag or when a read or write on a closed resource fails.
         */
        void close() {
            synchronized (this) {
                closed = true;
                for (Closeable resource : resources) {
                    try {
                        resource.close();
                    } catch (IOException e) {
                        Log.printException(e);
                    }
                }
                // Emptied so a second close has nothing left to close.
                resources.clear();
            }
            // Waits outside the lock so the relay threads can still take it in end or hold; each
            // wait is capped at JOIN_TIMEOUT.
            waitFor(this);
            waitFor(pump);
        }

        private void waitFor(Thread thread) {
            // The pump is null when the handshake never finished. The calling thread is skipped
            // because joining itself would only wait out the timeout.
            if (thread == null || thread == Thread.currentThread()) {
                return;
            }
            try {
                thread.join(JOIN_TIMEOUT);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }
}
