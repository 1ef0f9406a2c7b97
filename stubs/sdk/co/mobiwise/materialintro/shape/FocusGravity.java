// Stand-in for the intro overlay library (co.mobiwise.materialintro), which cannot be had here:
// the focus gravities.
package co.mobiwise.materialintro.shape;

/**
 * Where the focus sits on the target; the stand-in draws no focus.
 */
public enum FocusGravity {
    CENTER
}
