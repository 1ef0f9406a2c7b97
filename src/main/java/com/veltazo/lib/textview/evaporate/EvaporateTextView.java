/*
 * A TextView that swaps its text through two chained alpha animations. The old text fades from the
 * current alpha to 0 over 200 ms, the new text is set, and it fades from 0 to 1 over 300 ms. Only
 * then does every registered AnimationListener hear the end. Listeners build up until
 * removeAllAnimationListener is called.
 */
package com.veltazo.lib.textview.evaporate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.veltazo.lib.textview.base.AnimationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextView whose text changes by fading the old text out and the new one in.
 */
public class EvaporateTextView extends TextView {
    private final List<AnimationListener> listeners = new ArrayList<>();

    public EvaporateTextView(Context context) {
        super(context);
    }

    public EvaporateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void removeAllAnimationListener() {
        listeners.clear();
    }

    public void setAnimationListener(AnimationListener listener) {
        // This adds rather than replaces, so registering the same listener twice makes it hear
        // each end twice.
        listeners.add(listener);
    }

    public void animateText(final CharSequence text) {
        // Starting from getAlpha lets a call made mid-fade continue from the current opacity.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this, "alpha", getAlpha(), 0f).setDuration(200);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The text is replaced only once the view is fully transparent, so the change is
                // never seen.
                setText(text);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(EvaporateTextView.this, "alpha", 0f, 1f).setDuration(300);
                fadeIn.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A copy is iterated so that a listener may add or remove listeners during
                        // its callback.
                        for (AnimationListener listener : new ArrayList<>(listeners)) listener.onAnimationEnd();
                    }
                });
                fadeIn.start();
            }
        });
        fadeOut.start();
    }
}
