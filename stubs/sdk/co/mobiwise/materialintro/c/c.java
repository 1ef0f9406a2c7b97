// Stand-in for the intro overlay library (co.mobiwise.materialintro), which cannot be had here:
// the focus gravities, under the one-letter name the app calls.
package co.mobiwise.materialintro.c;

/**
 * Where the focus sits on the target; the stand-in draws no focus.
 */
public enum c {
    CENTER
}
