// Stand-in for the intro overlay library (co.mobiwise.materialintro), which cannot be had here:
// a dimmed overlay over the whole window with the tip
// text beside the target view, dismissed by a touch, shown once per usage id.
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;

/**
 * A tip over a target view: the overlay dims the window and shows the tip text above or below the
 * target. Built with {@link Builder}.
 */
public class MaterialIntroView extends FrameLayout {
    private static final String PREFS_NAME = "material_intro";
    private static final int DIM_COLOR = 0xB0000000;
    private static final int TEXT_MARGIN = 24;

    private ViewGroup decorView;
    private View target;
    private CharSequence infoText;
    private boolean showInfoText = true;
    private boolean dismissOnTouch;
    private boolean performClick;
    private boolean delay;
    private int delayMillis;
    private boolean usageOnce;
    private String usageId;

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            attach();
        }
    };

    private MaterialIntroView(Context context) {
        super(context);
        setBackgroundColor(DIM_COLOR);
    }

    /**
     * Dismisses the tip.
     */
    public void dismiss() {
        setVisibility(GONE);
        if (decorView != null) {
            decorView.removeCallbacks(showRunnable);
            decorView.removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            dismiss();
            if (performClick && target != null) {
                target.performClick();
            }
        }
        // the overlay takes every touch, so nothing under it is reached
        return true;
    }

    private void show(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (usageOnce && usageId != null) {
            if (prefs.getBoolean(usageId, false)) {
                setVisibility(GONE);
                return;
            }
            prefs.edit().putBoolean(usageId, true).apply();
        }
        decorView = (ViewGroup) activity.getWindow().getDecorView();
        if (delay) {
            decorView.postDelayed(showRunnable, delayMillis);
        } else {
            attach();
        }
    }

    private void attach() {
        if (showInfoText && infoText != null) {
            TextView textView = new TextView(getContext());
            textView.setText(infoText);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(TEXT_MARGIN, 0, TEXT_MARGIN, 0);
            addView(textView, textParams());
        }
        decorView.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /**
     * Below the target when it is in the upper half of the window, above it otherwise.
     */
    private LayoutParams textParams() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        if (target == null) {
            params.gravity = Gravity.CENTER;
            return params;
        }
        int[] location = new int[2];
        target.getLocationInWindow(location);
        int height = decorView.getHeight();
        if (location[1] + target.getHeight() / 2 < height / 2) {
            params.gravity = Gravity.TOP;
            params.topMargin = location[1] + target.getHeight() + TEXT_MARGIN;
        } else {
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = height - location[1] + TEXT_MARGIN;
        }
        return params;
    }

    /**
     * Builder of the tip. Gravity, focus, shape, rectangle and the dot animation concern the focus
     * drawing, which the stand-in leaves out.
     */
    public static class Builder {
        private final Activity activity;
        private final MaterialIntroView view;

        public Builder(Activity activity) {
            this.activity = activity;
            this.view = new MaterialIntroView(activity);
        }

        /** Shows the tip after the delay of {@link #setDelayMillis(int)}. */
        public Builder enableDelay(boolean delay) {
            view.delay = delay;
            return this;
        }

        /** A touch dismisses the tip. */
        public Builder dismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        /** Shows the tip text. */
        public Builder enableInfoText(boolean infoText) {
            view.showInfoText = infoText;
            return this;
        }

        public Builder setRectangle(boolean rectangle) {
            return this;
        }

        public Builder setFocusGravity(FocusGravity gravity) {
            return this;
        }

        public Builder setFocusType(Focus focus) {
            return this;
        }

        /** The delay in ms. */
        public Builder setDelayMillis(int delayMillis) {
            view.delayMillis = delayMillis;
            return this;
        }

        /** The dismissing touch also clicks the target. */
        public Builder performClick(boolean performClick) {
            view.performClick = performClick;
            return this;
        }

        public Builder enableDotAnimation(boolean dotAnimation) {
            return this;
        }

        /** Shows the tip only once for its usage id. */
        public Builder setUsageOnce(boolean usageOnce) {
            view.usageOnce = usageOnce;
            return this;
        }

        /** The tip text. */
        public Builder setInfoText(CharSequence text) {
            view.infoText = text;
            return this;
        }

        public Builder setShape(ShapeType shape) {
            return this;
        }

        /** The view the tip is about. */
        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /** The usage id. */
        public Builder setUsageId(String usageId) {
            view.usageId = usageId;
            return this;
        }

        /** Shows the tip and returns it. */
        public MaterialIntroView show() {
            view.show(activity);
            return view;
        }
    }
}
