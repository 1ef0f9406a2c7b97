// Stand-in for the intro overlay library (co.mobiwise.materialintro), which cannot be had here:
// the focus kinds, under the one-letter name the app calls.
package co.mobiwise.materialintro.c;

/**
 * How much of the target the focus covers; the stand-in draws no focus.
 */
public enum b {
    MINIMUM
}
