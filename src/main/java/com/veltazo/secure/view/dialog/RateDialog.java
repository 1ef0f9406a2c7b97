package com.veltazo.secure.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;

import com.veltazo.secure.R;

/**
 * The rating dialog: five stars; a tapped star reports the dialog's type and the number of stars.
 * The dialog stays up while the store is open; MainActivity dismisses it when the person returns.
 */
public class RateDialog extends Dialog {
    private static final int[] STAR_IDS = {R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5};

    private final int type;
    private StarClickListener starClickListener;

    public RateDialog(@NonNull Context context, int type) {
        super(context);
        this.type = type;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate);
        for (int i = 0; i < STAR_IDS.length; i++) {
            final int stars = i + 1;
            findViewById(STAR_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (starClickListener != null) {
                        starClickListener.onStarClick(RateDialog.this.type, stars);
                    }
                }
            });
        }
    }

    public void setStarClickListener(StarClickListener listener) {
        starClickListener = listener;
    }

    public interface StarClickListener {
        void onStarClick(int type, int stars);
    }
}
