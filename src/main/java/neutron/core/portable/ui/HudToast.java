/*
 * Draws a right-aligned notification plate with a caption-font title line and an optional dimmer
 * detail line. The plate's size comes from height, so a caller can stack toasts by advancing top
 * by each height. Without a theme the plate uses the fixed HUD_PLATE fill with radius 6; with a
 * theme it uses the theme's window fill and radius and adds a one-pixel border.
 */
package neutron.core.portable.ui;

public final class HudToast {
    private HudToast() { }

    public static float height(UiFrame frame, boolean detail) {
        // The 12 is 6 px of padding above and 6 below the text, so a 14 px caption line gives 26,
        // or 40 with a detail line.
        return 12F + frame.canvas.lineHeight(UiFont.CAPTION.face, UiFont.CAPTION.size) * (detail ? 2 : 1);
    }

    public static void draw(UiFrame frame, float width, float top, String title, String detail) {
        draw(frame, width, top, title, detail, null);
    }

    public static void draw(UiFrame frame, float width, float top, String title, String detail, UiTheme theme) {
        // Clamped at 0 so a toast wider than the frame starts at the left edge instead of
        // off-screen.
        float x = Math.max(0, frame.bounds.width - width - UiTheme.HUD_MARGIN);
        UiFont font = UiFont.CAPTION;
        float line = frame.canvas.lineHeight(font.face, font.size);
        float height = height(frame, detail != null);
        if (theme == null) {
            frame.canvas.rounded(x, top, width, height, 6F, UiTheme.HUD_PLATE);
        } else {
            frame.canvas.rounded(x, top, width, height, theme.windowRadius, theme.window);
            frame.canvas.ring(x, top, width, height, theme.windowRadius, 1F, theme.border);
        }
        frame.text(font, frame.ellipsis(font, title, width - 24), x + 12, top + 6, UiTheme.TEXT);
        if (detail != null) {
            frame.text(font, frame.ellipsis(font, detail, width - 24), x + 12, top + 6 + line, UiTheme.TEXT_DIM);
        }
    }
}
