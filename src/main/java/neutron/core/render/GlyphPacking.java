/*
 * Places equal cells on an atlas page in the order FontAtlas reads them back: row by row from one
 * pixel in from the top-left corner, wrapping to the next row when a cell would pass the width.
 * With cells of w by h inside a (4w+1) by (4h+1) area, the k-th cell lands at
 * (1 + (k % 4)·w, 1 + (k / 4)·h).
 */
package neutron.core.render;

import java.awt.Point;

/** A row-major shelf packer for one atlas page. */
final class GlyphPacking {
    private final int width;
    private final int height;
    private int x = 1;
    private int y = 1;
    private int shelf;

    GlyphPacking(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The top-left corner of the next w by h cell; throws when the page is full. */
    Point place(int w, int h) {
        if (x + w > width) {
            x = 1;
            y += shelf;
            shelf = 0;
        }
        if (x + w > width || y + h > height) throw new IllegalStateException("Atlas page is full");
        Point cell = new Point(x, y);
        x += w;
        shelf = Math.max(shelf, h);
        return cell;
    }
}
