/*
 * Each public method is a shortcut to animator for one View property. It returns an ObjectAnimator
 * with the given duration that is not yet started, so the caller must start it.
 */
package com.veltazo.lib.utils;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Ready-made property animators; each runs from the first value through the others.
 */
public class SignalAnimUtil {
    public static ObjectAnimator obtainScalexAnimator(View view, long duration, float... values) {
        // With a single value, ObjectAnimator treats it as the end value and starts from the
        // property's current value. For example, (v, 300, 1.5f) grows from the present scale to
        // 1.5.
        return animator(view, "scaleX", duration, values);
    }

    public static ObjectAnimator obtainScaleyAnimator(View view, long duration, float... values) {
        return animator(view, "scaleY", duration, values);
    }

    public static ObjectAnimator obtainTranslatexAnimator(View view, long duration, float... values) {
        return animator(view, "translationX", duration, values);
    }

    public static ObjectAnimator obtainTranslateyAnimator(View view, long duration, float... values) {
        return animator(view, "translationY", duration, values);
    }

    public static ObjectAnimator obtainAlphaAnimator(View view, long duration, float... values) {
        return animator(view, "alpha", duration, values);
    }

    private static ObjectAnimator animator(View view, String property, long duration, float... values) {
        // The property name must match a View setter such as setScaleX, which ObjectAnimator finds
        // by name.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, values);
        animator.setDuration(duration);
        return animator;
    }
}
