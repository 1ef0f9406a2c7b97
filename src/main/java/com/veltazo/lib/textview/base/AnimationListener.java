package com.veltazo.lib.textview.base;

/**
 * Hears the end of a text animation.
 */
public interface AnimationListener {
    void onAnimationEnd();
}
