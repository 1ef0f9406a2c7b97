/*
 * Shows a title-less dialog with a message that closes itself. onStart schedules a dismiss 1500 ms
 * later on a main-thread handler, and onStop removes it, so each show gets its own timer.
 */
package com.veltazo.secure.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Window;
import android.widget.TextView;

import com.veltazo.secure.R;

/**
 * A short "loading" pause: a spinner and a message that dismisses itself 1500 ms after it shows.
 */
public class LoadingDialog extends Dialog {
    private TextView messageView;
    /**
     * Bound to the main looper, so the dismiss runs on the UI thread whichever thread builds the
     * dialog.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public LoadingDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        messageView = findViewById(R.id.loading_message);
    }

    /**
     * One flag covers both the back key and touches outside the dialog.
     */
    public void setCancelableByUser(boolean cancelable) {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.postDelayed(autoDismiss, 1500);
    }

    @Override
    protected void onStop() {
        // Removing the pending dismiss when the dialog stops early keeps an old timer from closing
        // a later show of the same dialog too soon.
        handler.removeCallbacks(autoDismiss);
        super.onStop();
    }
}
