/*
 * The analytic command UiCanvas offers for rounded rectangles, rings and hue strips before it falls
 * back to a baked mask. A hue fill carries the caller's alpha with the RGB of Theme.accentAt(0).
 */
package neutron.core.render;

/** A rounded, ring or hue-strip fill in local layout units. */
public record UiFill(float x, float y, float w, float h, float radius, int argb, boolean hue,
                     boolean ring, float stroke) {
    /**
     * False for non-positive or non-finite sizes, a negative or non-finite radius or stroke, a ring
     * without a positive stroke, or a fully transparent colour.
     */
    public boolean drawable() {
        return w > 0 && h > 0 && Float.isFinite(w) && Float.isFinite(h)
            && radius >= 0 && Float.isFinite(radius) && stroke >= 0 && Float.isFinite(stroke)
            && (!ring || stroke > 0) && argb >>> 24 != 0;
    }
}
