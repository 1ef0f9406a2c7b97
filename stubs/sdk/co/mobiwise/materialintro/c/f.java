// Stand-in for the intro overlay library (co.mobiwise.materialintro), which cannot be had here:
// the focus shapes, under the one-letter name the app calls.
package co.mobiwise.materialintro.c;

/**
 * The shape of the focus; the stand-in draws no focus.
 */
public enum f {
    CIRCLE
}
