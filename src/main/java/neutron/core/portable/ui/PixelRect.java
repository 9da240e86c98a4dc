/*
 * An axis-aligned rectangle in logical units, used for layout and for the hit tests that share it.
 */
package neutron.core.portable.ui;

/** An immutable x, y, width, height rectangle. */
public final class PixelRect {
    public final float x;
    public final float y;
    public final float width;
    public final float height;

    public PixelRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Half-open: x ≤ px < x + width and y ≤ py < y + height; false for NaN. */
    public boolean contains(float px, float py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /** The overlap; its width or height is 0 or less when the rectangles are disjoint. */
    public PixelRect intersection(PixelRect other) {
        float left = Math.max(x, other.x), top = Math.max(y, other.y);
        return new PixelRect(left, top, Math.min(x + width, other.x + other.width) - left,
            Math.min(y + height, other.y + other.height) - top);
    }
}
