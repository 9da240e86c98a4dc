/*
 * A drawable example of a HUD part, shown on a module's settings page while the part itself is
 * hidden or has not been measured yet. The module builds it with its size and a painter that
 * draws the part with its top-left corner at a given point.
 */
package neutron.core.ui.hud;

import neutron.spi.Canvas;

/** Example rendering of one HUD part. */
public final class HudPreview {
    /** Draws the example with its top-left corner at x, y. */
    public interface Painter {
        void paint(Canvas canvas, float x, float y);
    }

    public final float width, height;
    private final Painter painter;

    public HudPreview(float width, float height, Painter painter) {
        this.width = width;
        this.height = height;
        this.painter = painter;
    }

    public void draw(Canvas canvas, float x, float y) {
        painter.paint(canvas, x, y);
    }
}
