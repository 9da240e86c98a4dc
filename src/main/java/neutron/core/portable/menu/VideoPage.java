/*
 * Lays out and draws the video module page in immediate mode: tabs places the group tabs and
 * returns the area below them, and rows draws each visible module row. The Controls callbacks
 * paint and route the tabs, plates, toggles and actions. Rows are 52 pixels tall at a 60-pixel
 * pitch, which contentHeight shares so scrolling matches. Unavailable modules show their reason
 * dimmed with no toggle or actions, and a truncated reason gets a tooltip under the pointer.
 */
package neutron.core.portable.menu;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

/** Video-module content layout: group tabs and module rows. */
public final class VideoPage {
    private VideoPage() {
    }

    /** Lays out the group tabs and returns the content area below them. */
    public static <G, M> PixelRect tabs(UiFrame frame, PixelRect window, float bottom, boolean classic,
            Map<G, List<M>> groups, Function<G, String> label, G selected, Controls<G, M> controls) {
        // 20-pixel side margins; the classic style caps the width at 600 and centres it.
        float width = Math.max(0, window.width - 20 * 2);
        if (classic) width = Math.min(600, width);
        float left = window.x + (window.width - width) / 2;
        float x = left;
        float y = window.y + 12 * 5;
        int h = classic ? 28 : 32;
        int gap = classic ? 6 : 9;
        UiFont font = UiFont.LABEL;
        // Outside the classic style, the width left after labels and gaps is split evenly as
        // padding; for example, a width of 400, 3 tabs, a gap of 9 and labels of 60 give 202 / 3 ≈
        // 67.3, so the tabs fill exactly 400.
        float remaining = width - gap * (groups.size() - 1);
        for (G group : groups.keySet())
            remaining -= frame.canvas.textWidth(font.face, font.size, label.apply(group));
        float padding = classic ? 24 : remaining / Math.max(1, groups.size());
        for (G group : groups.keySet()) {
            // max(0) guards against negative padding when the labels alone exceed the width.
            float w = Math.max(0, frame.canvas.textWidth(font.face, font.size, label.apply(group)) + padding);
            // Wraps only tabs that are not first on their line, so an over-wide tab still gets a
            // line of its own.
            if (classic && x > left && x + w > left + width) {
                x = left;
                y += h + gap;
            }
            controls.tab(group, new PixelRect(x, y, w, h), group.equals(selected));
            x += w + gap;
        }
        float top = y + h + (classic ? 16 : 12);
        return new PixelRect(left, top, width, Math.max(0, bottom - top));
    }

    /** Scroll height of the given number of module rows. */
    public static float contentHeight(int count) {
        // n rows at a 60-pixel pitch minus the trailing 8-pixel gap; 3 rows give 172, and zero
        // rows give 0 through max.
        return Math.max(0, count * 60 - 8);
    }

    /** Draws and routes module rows clipped to the body, with a tooltip for truncated reasons. */
    public static <G, M> void rows(UiFrame frame, UiTheme theme, PixelRect body, float scroll,
            List<M> modules, boolean classic, float mx, float my, int text, int dim, int accent,
            Controls<G, M> controls) {
        // An array so the clipped lambda can set it; the tooltip is drawn afterwards so it is not
        // clipped to the body.
        String[] hoveredReason = {null};
        frame.clipped(body, () -> {
            float y = body.y - scroll;
            for (M module : modules) {
                // Stops at the first row below the body; rows above are skipped, but y still
                // advances.
                if (y >= body.y + body.height) break;
                if (y + 52 > body.y) {
                    PixelRect row = new PixelRect(body.x, y, body.width, 52);
                    // Hover tests use only the visible part, so a partly scrolled row does not
                    // react outside the body.
                    PixelRect hit = row.intersection(body);
                    String reason = controls.unavailable(module);
                    controls.plate(module, row, reason == null && hit.contains(mx, my));
                    float inset = classic ? 14 : 72;
                    if (!classic)
                        frame.centeredText(UiFont.ICONS, controls.icon(module),
                                new PixelRect(body.x + 6, y, 56, 52), reason == null ? accent : dim);
                    UiFont font = classic ? UiFont.SEMIBOLD : UiFont.TILE_NAME;
                    float width = body.width - inset - 78;
                    frame.text(font, frame.ellipsis(font, controls.name(module), width),
                            body.x + inset, y + 5, reason == null ? text : dim);
                    frame.text(UiFont.CAPTION,
                            frame.ellipsis(UiFont.CAPTION, reason == null ? controls.description(module) : reason,
                                    width),
                            body.x + inset, y + 30, dim);
                    // The tooltip appears only over an unavailable row whose reason is wider than
                    // its caption.
                    if (reason != null && hit.contains(mx, my) && frame.canvas.textWidth(
                            UiFont.CAPTION.face, UiFont.CAPTION.size, reason) > width)
                        hoveredReason[0] = reason;
                    if (reason == null) {
                        float sx = body.x + body.width - 68;
                        controls.toggle(module, new PixelRect(sx, y + 16, ModuleGrid.SWITCH_W, ModuleGrid.SWITCH_H));
                        frame.text(UiFont.BODY, "›", body.x + body.width - 20, y + 15, dim);
                        // The action area is the toggle rectangle padded by 4 pixels and clipped
                        // to the body.
                        controls.actions(module, new PixelRect(sx - 4, y + 12, 44, 28).intersection(body), hit);
                    }
                }
                y += 60;
            }
        });
        if (hoveredReason[0] != null)
            ModuleSettingsView.tooltip(frame, theme, body, mx, my, 1, hoveredReason[0]);
    }

    /** Immediate-mode callbacks through which the page draws and routes tabs and rows. */
    public interface Controls<G, M> {
        void tab(G group, PixelRect rect, boolean selected);

        void plate(M module, PixelRect row, boolean hovered);

        String name(M module);

        String unavailable(M module);

        String description(M module);

        String icon(M module);

        void toggle(M module, PixelRect rect);

        void actions(M module, PixelRect area, PixelRect hit);
    }
}
