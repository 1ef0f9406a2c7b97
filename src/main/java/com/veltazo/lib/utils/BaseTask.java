/*
 * Each execute call starts a new thread, so one task object can run several times at once. The
 * result always comes back through a Handler on the main looper, whichever thread called execute.
 */
package com.veltazo.lib.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doingBackground on its own thread. The listener hears onPrepare at once, then onSuccess
 * with the result (or onError when it is null or throws) on the main thread.
 */
public abstract class BaseTask {
    private OnTaskListener listener;

    public abstract Object doingBackground();

    public void setListener(OnTaskListener listener) {
        this.listener = listener;
    }

    public void execute() {
        // The listener is captured here, so a listener set after this call receives nothing from
        // this run.
        final OnTaskListener taskListener = listener;
        // Runs on the calling thread, before the work starts.
        if (taskListener != null) taskListener.onPrepare();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                Object result = null;
                try {
                    result = doingBackground();
                } catch (Exception e) {
                    Log.printException(e);
                }
                final Object value = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a listener, the result is dropped.
                        if (taskListener == null) return;
                        // A null result cannot be told apart from a thrown exception; both lead to
                        // onError.
                        if (value != null) {
                            taskListener.onSuccess(value);
                        } else {
                            taskListener.onError();
                        }
                    }
                });
            }
        }.start();
    }

    public interface OnTaskListener {
        void onPrepare();

        void onSuccess(Object obj);

        void onError();
    }
}
