// Stand-in for the intro overlay library (co.mobiwise.materialintro), which cannot be had here:
// the focus kinds.
package co.mobiwise.materialintro.shape;

/**
 * How much of the target the focus covers; the stand-in draws no focus.
 */
public enum Focus {
    MINIMUM
}
