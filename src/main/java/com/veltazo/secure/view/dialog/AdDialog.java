package com.veltazo.secure.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;

/**
 * A title-less dialog on a clear window that shows one view: the disconnect prompt, with or
 * without a native ad.
 */
public class AdDialog extends Dialog {
    public AdDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setAdView(View adView) {
        setContentView(adView);
    }
}
