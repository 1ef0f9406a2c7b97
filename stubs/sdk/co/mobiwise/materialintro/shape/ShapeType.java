// Stand-in for the intro overlay library (co.mobiwise.materialintro), which cannot be had here:
// the focus shapes.
package co.mobiwise.materialintro.shape;

/**
 * The shape of the focus; the stand-in draws no focus.
 */
public enum ShapeType {
    CIRCLE
}
