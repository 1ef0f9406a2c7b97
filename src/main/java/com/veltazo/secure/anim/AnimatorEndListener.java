package com.veltazo.secure.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener that only cares about the end of the animation.
 */
public abstract class AnimatorEndListener extends AnimatorListenerAdapter {
    @Override
    public void onAnimationEnd(Animator animation) {
        onEnd(animation);
    }

    public abstract void onEnd(Animator animation);
}
