/*
 * Two switches silence a check. reset bumps the generation so that only checks started afterwards
 * can report, while setCancelled(true) stops every check until reset or setCancelled(false) clears
 * it. startCheck captures the current generation and listener, then starts a thread that polls
 * SecureService every 200 ms. The thread hands its single result to report, which posts it to the
 * main thread and checks again for staleness before calling the listener. Set the listener before
 * startCheck, because a listener set later never reaches a check that is already running.
 */
package com.veltazo.secure.app.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.veltazo.secure.service.SecureService;

/**
 * Watches a VPN start: polls the tunnel's session state until the server accepts it, refuses it or
 * the time runs out, and tells the listener on the main thread.
 */
public class NetworkMonitor {
    private static final long CHECK_INTERVAL = 200;
    private static final long CHECK_TIMEOUT = 15000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NetworkStatusListener listener;
    /**
     * While true, every running check quits at its next poll, and any reports already posted are
     * dropped.
     */
    private volatile boolean cancelled = false;
    /**
     * Bumped by reset(), so a check started earlier ends without reporting.
     */
    private volatile int generation = 0;

    /**
     * The context is not kept or used.
     */
    public NetworkMonitor(Context context) {
    }

    public void reset() {
        // Any check started before this call now carries an older generation, so it ends at its
        // next poll or is dropped when its report runs.
        generation++;
        cancelled = false;
    }

    public void setNetworkStatusListener(NetworkStatusListener listener) {
        this.listener = listener;
    }

    public void startCheck() {
        // These snapshots tie this thread to one reset period and one listener.
        final int checkGeneration = generation;
        final NetworkStatusListener checkListener = listener;
        new Thread("NetworkMonitor") {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                while (true) {
                    try {
                        // The sleep comes first, so the first state is read about 200 ms after the
                        // start; an interrupt ends the thread without any report.
                        Thread.sleep(CHECK_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (isStale(checkGeneration)) {
                        return;
                    }

                    int state = SecureService.getSessionState();
                    long elapsed = System.currentTimeMillis() - start;
                    if (state == SecureService.SESSION_ACCEPTED) {
                        report(checkGeneration, checkListener, true, null, state, elapsed);
                        return;
                    }
                    if (state == SecureService.SESSION_FAILED) {
                        report(checkGeneration, checkListener, false, "conn_fail", state, elapsed);
                        return;
                    }
                    // The timeout is tested after the accepted and failed states, so an answer
                    // seen on the last poll beats the timeout; with 200 ms steps this is about the
                    // 75th poll.
                    if (elapsed >= CHECK_TIMEOUT) {
                        report(checkGeneration, checkListener, false, "conn_timeout", state, elapsed);
                        return;
                    }
                }
            }
        }.start();
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private boolean isStale(int checkGeneration) {
        return cancelled || checkGeneration != generation;
    }

    private void report(final int checkGeneration, final NetworkStatusListener checkListener,
                        final boolean success, final String msg, final int state, final long elapsed) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again here because a reset or cancel can land between the post and its
                // run.
                if (checkListener == null || isStale(checkGeneration)) {
                    return;
                }
                if (success) {
                    checkListener.onConnectSuccess();
                } else {
                    // errorCode carries the last polled session state and subMsg reads like "after
                    // 15012 ms".
                    checkListener.onConnectFailure(msg, state, "after " + elapsed + " ms");
                }
            }
        });
    }

    public interface NetworkStatusListener {
        void onConnectSuccess();

        void onConnectFailure(String msg, int errorCode, String subMsg);
    }
}
