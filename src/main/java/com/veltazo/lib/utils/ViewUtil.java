/*
 * Null-safe switches for a view's visibility and enabled state; each call does nothing when the
 * view is null.
 */
package com.veltazo.lib.utils;

import android.view.View;

/**
 * Null-safe visibility and enabled-state switches.
 */
public class ViewUtil {
    public static void showView(View view) {
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    /**
     * GONE also frees the view's layout space, while invisibleView below hides the view but keeps
     * its space.
     */
    public static void hideView(View view) {
        if (view != null) view.setVisibility(View.GONE);
    }

    public static void invisibleView(View view) {
        if (view != null) view.setVisibility(View.INVISIBLE);
    }

    public static void disableView(View view) {
        if (view != null) view.setEnabled(false);
    }

    public static void enableView(View view) {
        if (view != null) view.setEnabled(true);
    }
}
