/*
 * Computes the click-GUI window's geometry: its scale, default and stored sizes, clamped or
 * centre-snapped position, and corner resizing. It also draws the window frame. Everything is
 * static and stateless except Resize, which beginResize creates on a corner press and whose at()
 * is then called for each pointer move of that drag. pointer maps a raw pixel back into the
 * scaled, animated layout space.
 */
package neutron.core.portable.menu;

import neutron.core.portable.ui.PixelRect;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

public final class ClickGuiShell {
    private static final float MIN_WIDTH = 360f, MIN_HEIGHT = 228f, GRIP = 10f;

    private ClickGuiShell() {
    }

    public static float scale(int width, int height, boolean classic, boolean auto, float manual) {
        return scale(width, height, classic, auto, manual, 1f);
    }

    /**
     * In auto mode the basis is 1 for classic style; otherwise it is height/780 rounded to 0.05
     * steps and kept within 1 to 2.5. The result is then capped by the scale that still fits the
     * window. For a modern 1920x1080 auto screen, 1080/780*20 = 27.69 rounds to 28, giving 1.4;
     * the fit is min(5.05, 3.18), so 1.4 is returned.
     */
    public static float scale(int width, int height, boolean classic, boolean auto, float manual, float interfaceScale) {
        float basis = !auto ? manual : classic
                ? 1f : Math.max(1f, Math.min(2.5f, Math.round(height / 780f * 20f) / 20f));
        float fit = Math.min(width / (classic ? 340f : 380f),
                height / (classic ? 228f : 340f));
        return Math.min(basis * interfaceScale, fit);
    }

    public static float width(float viewport, boolean classic) {
        return classic ? Math.min(964f, viewport - 20f) : Math.min(780f, Math.max(360f, viewport * .93f));
    }

    public static float height(float viewport) {
        return Math.min(560f, viewport - 20f);
    }

    /**
     * NaN, infinite, zero or negative stored values use the fallback instead. A valid stored value
     * is raised toward minimum only as far as space allows: with minimum 360 and stored 200, the
     * result is 360 when 500 is available but 300 when only 300 is.
     */
    public static float dimension(float stored, float fallback, float available, float minimum) {
        float limit = Math.max(0f, available);
        if (!Float.isFinite(stored) || stored <= 0f) {
            return Math.max(0f, Math.min(fallback, limit));
        }
        return Math.max(Math.min(minimum, limit), Math.min(stored, limit));
    }

    /**
     * Saved pixels are divided by scale and clamped without snapping. A missing or negative value
     * centres the window, which gives a negative position when the window is wider than the
     * screen.
     */
    public static float initialPosition(float saved, float window, float screen, float scale) {
        return Float.isFinite(saved) && saved >= 0f
                ? dragPosition(saved / scale, window, screen, 0f) : (screen - window) / 2f;
    }

    /**
     * With snapDistance 0 only an exact centre snaps. A window larger than the screen collapses
     * the allowed range to 0.
     */
    public static float dragPosition(float position, float window, float screen, float snapDistance) {
        float edge = Math.max(0f, screen - window);
        float center = edge / 2f;
        if (Math.abs(position - center) <= snapDistance) return center;
        return Math.max(0f, Math.min(position, edge));
    }

    /**
     * Only the GRIP-sized corner squares start a resize; a press outside the bounds, on a plain
     * edge or in the interior returns null. dx and dy are -1 for the left or top side and 1 for
     * the right or bottom side.
     */
    public static Resize beginResize(PixelRect bounds, float px, float py) {
        if (!bounds.contains(px, py)) return null;
        int dx = px < bounds.x + GRIP ? -1 : px >= bounds.x + bounds.width - GRIP ? 1 : 0;
        int dy = py < bounds.y + GRIP ? -1 : py >= bounds.y + bounds.height - GRIP ? 1 : 0;
        return dx == 0 || dy == 0 ? null : new Resize(bounds, px, py, dx, dy);
    }

    public static final class Resize {
        private final PixelRect start;
        private final float startX, startY;
        private final int dx, dy;

        private Resize(PixelRect start, float startX, float startY, int dx, int dy) {
            this.start = start;
            this.startX = startX;
            this.startY = startY;
            this.dx = dx;
            this.dy = dy;
        }

        public PixelRect at(float px, float py, float screenWidth, float screenHeight,
                boolean proportional, boolean symmetric) {
            // The anchor stays fixed while dragging: the opposite corner normally, or the centre
            // when symmetric. In symmetric mode, pointer movement counts double and growth is
            // limited by twice the distance to the nearer screen edge.
            float originX = anchor(start.x, start.width, dx, symmetric);
            float originY = anchor(start.y, start.height, dy, symmetric);
            float maxWidth = capacity(originX, screenWidth, dx, symmetric);
            float maxHeight = capacity(originY, screenHeight, dy, symmetric);
            float multiplier = symmetric ? 2f : 1f;
            // Example: start width 500 at x 100 with dx 1 and the pointer moved 50 right gives
            // width 550. Symmetric mode gives 600, and x = 100 + 250 - 300 = 50.
            float width = start.width + (px - startX) * dx * multiplier;
            float height = start.height + (py - startY) * dy * multiplier;
            if (proportional) {
                float sw = width / start.width;
                float sh = height / start.height;
                // The axis with the larger relative change wins. Ratios 1.2 and 1.1 on a 500x300
                // start give 600x360 before bounding.
                float factor = Math.abs(sw - 1f) >= Math.abs(sh - 1f) ? sw : sh;
                float max = Math.min(maxWidth / start.width, maxHeight / start.height);
                float min = Math.max(MIN_WIDTH / start.width, MIN_HEIGHT / start.height);
                // The lower bound is min(min, 1), so a window already under the minimum cannot
                // shrink further but is not forced larger. The capacity bound wins any conflict.
                factor = Math.min(max, Math.max(Math.min(min, 1f), factor));
                width = start.width * factor;
                height = start.height * factor;
            } else {
                width = Math.min(maxWidth, Math.max(Math.min(start.width, MIN_WIDTH), width));
                height = Math.min(maxHeight, Math.max(Math.min(start.height, MIN_HEIGHT), height));
            }
            return new PixelRect(originX - offset(width, dx, symmetric),
                    originY - offset(height, dy, symmetric), width, height);
        }

        private static float anchor(float start, float size, int direction, boolean symmetric) {
            return start + offset(size, direction, symmetric);
        }

        private static float offset(float size, int direction, boolean symmetric) {
            return symmetric ? size / 2f : direction < 0 ? size : 0f;
        }

        private static float capacity(float anchor, float screen, int direction, boolean symmetric) {
            return symmetric ? 2f * Math.min(anchor, screen - anchor) : direction < 0 ? anchor : screen - anchor;
        }
    }

    /**
     * animation must be non-zero. Example: pixel 500, scale 2, center 200 and animation 0.5 give
     * (250 - 200) / 0.5 + 200 = 300.
     */
    public static float pointer(float pixel, float scale, float center, float animation) {
        return (pixel / scale - center) / animation + center;
    }

    public static void window(Canvas canvas, MenuStyle style, float x, float y, float width, float height) {
        window(new PanelCanvas() {
            @Override public void rect(float x, float y, float w, float h, int argb) { canvas.rect(x, y, w, h, argb); }
            @Override public void rounded(float x, float y, float w, float h, float r, int argb) { canvas.rounded(x, y, w, h, r, argb); }
            @Override public void ring(float x, float y, float w, float h, float r, float s, int argb) { canvas.ring(x, y, w, h, r, s, argb); }
            @Override public void shadow(float x, float y, float w, float h, float s, float a) { canvas.shadow(x, y, w, h, s, a); }
        }, style, x, y, width, height, 1f);
    }

    public static void window(PanelCanvas canvas, MenuStyle style, float x, float y, float width, float height, float opacity) {
        boolean classic = style.isClassic();
        int fill = style.window.argb();
        float radius = style.windowRadius.getFloat();
        // Shadow, fill and border are drawn in that order, so each paints over the last.
        // shadowAlpha is a percentage, scaled by opacity and by Theme.a of the fill.
        canvas.shadow(x, y + (classic ? 12 : 6), width, height, style.shadow.getFloat(),
                style.shadowAlpha.getFloat() / 100f * opacity * Theme.a(fill));
        canvas.rounded(x, y, width, height, radius, Theme.fade(fill, opacity));
        canvas.ring(x, y, width, height, radius, 1f, Theme.fade(classic ? style.border.argb() : 0x38C4D2E0, opacity));
    }
}
