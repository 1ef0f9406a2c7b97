/*
 * startCountDown reports the full total at once, then tick reposts itself every step seconds and
 * subtracts step each time, until onFinish takes the place of the last tick. For example, total 5
 * and step 2 give onTick(5), then onTick(3) after 2 s, onTick(1) after 4 s, and onFinish after 6 s
 * because -1 ≤ 0.
 */
package com.veltazo.secure.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down from total seconds in steps of step seconds on the main thread, telling the
 * listener each remaining time and the end.
 */
public class CountDownTimer {
    private final int total;
    private final int step;
    private int leftTime;
    private CountDownListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // When total is not a multiple of step, leftTime goes below zero, and that case also
            // ends in onFinish rather than onTick.
            leftTime -= step;
            if (leftTime <= 0) {
                if (listener != null) listener.onFinish();
            } else {
                if (listener != null) listener.onTick(leftTime);
                handler.postDelayed(this, step * 1000L);
            }
        }
    };

    public CountDownTimer(int total, int step) {
        this.total = total;
        this.step = step;
    }

    public void setCountDownListener(CountDownListener listener) {
        this.listener = listener;
    }

    public void startCountDown() {
        // Dropping a pending tick first means a restart begins again from total instead of running
        // two chains at once.
        handler.removeCallbacks(tick);
        leftTime = total;
        if (listener != null) listener.onTick(leftTime);
        handler.postDelayed(tick, step * 1000L);
    }

    public void cancelCountDown() {
        handler.removeCallbacks(tick);
    }

    public interface CountDownListener {
        void onTick(int leftTime);

        void onFinish();
    }
}
