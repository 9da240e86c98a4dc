/*
 * Lays out modules as a scrolling grid of cards inside a bounds rectangle and draws a scrollbar
 * beside it. Each card shows an icon, name, category, settings label, an optional favorite button
 * and an animated switch. The caller supplies four collaborators: a Model for per-module data and
 * actions, a Motion store that keeps animated values under string keys across frames, a Scroll
 * that turns the largest valid offset and frame time into the current offset, and a Hits sink that
 * collects clickable rectangles. draw works out the columns and the scroll, visits only rows that
 * can be seen, and hands each card to drawCard, which registers hit areas clipped to the viewport.
 */
package neutron.core.portable.menu;

import java.util.List;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/**
 * Draws the module grid, including tile motion and switch rendering.
 */
public final class ModuleGrid {
    /**
     * Public so that search rows can reserve the same padded hit area around a switch drawn by
     * drawSwitch.
     */
    public static final int SWITCH_W = 36;
    public static final int SWITCH_H = 20;
    static final int CARD_HEIGHT = 86;

    private ModuleGrid() {
    }

    /**
     * When unavailable returns non-null, the module is drawn greyed with that reason and gets no
     * switch, settings label or hit areas; null means the module is usable.
     */
    public interface Model<T> {
        String name(T module);
        String glyph(T module);
        boolean enabled(T module);
        default String category(T module) { return ""; }
        default String unavailable(T module) { return null; }
        default boolean canFavorite() { return false; }
        default boolean favorite(T module) { return false; }
        default void toggleFavorite(T module) {}
        void toggle(T module);
        void settings(T module);
    }

    /**
     * clippedHit always passes its primary action first and the module's settings action second.
     */
    public interface Hits {
        void add(float x, float y, float width, float height,
                Runnable select, Runnable activate);
    }

    /**
     * approach moves the value stored for a key toward target at the given speed and returns the
     * value to draw; cards use one key for hover and one for the switch.
     */
    public interface Motion {
        float dt();
        boolean has(String key);
        void set(String key, float value);
        float approach(String key, float target, float speed);
    }

    public interface Scroll {
        float update(float maxScroll, float dt);
    }

    /**
     * Scroll is called once per draw, and its result drives layout, the skipping of hidden rows
     * and the scrollbar.
     */
    public static <T> void draw(UiFrame root, UiTheme theme, boolean classic, int accentText,
            List<T> modules, Model<T> model, boolean categoryEmpty, PixelRect bounds, Motion motion,
            Scroll scrollUpdate, Hits hits, float mouseX, float mouseY, float opacity) {
        float x = bounds.x;
        float width = bounds.width;
        float height = bounds.height;
        float y = bounds.y;
        float bottom = y + height;
        int gap = 10;
        // A card is at least 166 wide: width 520 gives (530)/(176) = 3 columns of (520-20)/3 ≈
        // 166.7, while width 100 still gets 1 column 100 wide.
        int columns = Math.max(1, (int) ((width + gap) / (166 + gap)));
        float cardWidth = (width - (float) gap * (columns - 1)) / columns;
        float cardHeight = CARD_HEIGHT;
        // rows is a ceiling division; maxScroll drops the gap after the last row, e.g. 7 modules
        // in 3 columns give 3 rows, 3*96-10 = 278, so height 200 allows 78.
        int rows = (modules.size() + columns - 1) / columns;
        float maxScroll = Math.max(0.0f, rows * (cardHeight + gap) - gap - height);
        float scroll = scrollUpdate.update(maxScroll, motion.dt());
        // Holds the hovered card's reason so the tooltip can be drawn after the clip is popped and
        // may extend past the grid.
        String[] tooltip = new String[1];
        // The clip is 2 px wider on each side so the classic outer ring of edge cards is not cut;
        // finally pops it even if drawing throws.
        root.canvas.pushClip(x - 2.0f, y, width + 4.0f, height);
        try {
            if (modules.isEmpty()) {
                String text = categoryEmpty ? "No modules in this category" : "No matching modules";
                root.centeredText(UiFont.BODY, text,
                        new PixelRect(x, y, width, Math.min(height, 104.0f)), Theme.fade(0xFFAAAAAA, opacity));
            }
            // Starts at the first row that is at least partly visible, e.g. scroll 200 with pitch
            // 96 gives row 2, whose top sits at y-8.
            int firstRow = (int) (scroll / (cardHeight + gap));
            for (int index = firstRow * columns; index < modules.size(); index++) {
                // index / columns is integer division, giving the row number before it is scaled
                // by the pitch.
                float row = y + index / columns * (cardHeight + gap) - scroll;
                // Later indices sit on the same row or lower ones, so the loop can stop at the
                // first row below the viewport.
                if (row >= bottom) {
                    break;
                }
                float column = x + (float) (index % columns) * (cardWidth + gap);
                // The pointer must also lie inside bounds, so the hidden part of a partly scrolled
                // card does not set the tooltip; an available hovered card clears it to null.
                if (bounds.contains(mouseX, mouseY)
                        && mouseX >= column && mouseX < column + cardWidth
                        && mouseY >= row && mouseY < row + cardHeight) {
                    tooltip[0] = model.unavailable(modules.get(index));
                }
                drawCard(root, theme, classic, accentText, model, hits, y, bottom, motion,
                        modules.get(index), column, row, cardWidth, cardHeight,
                        mouseX, mouseY, opacity);
            }
        } finally {
            root.canvas.popClip();
        }
        // The tooltip appears only when the full reason is wider than the w-18 caption width that
        // drawCard shortens it to.
        if (tooltip[0] != null && root.canvas.textWidth(UiFont.CAPTION.face, UiFont.CAPTION.size, tooltip[0]) > cardWidth - 18.0f) {
            ModuleSettingsView.tooltip(root, theme, bounds, mouseX, mouseY, opacity, tooltip[0]);
        }
        // Placed 10 px right of the grid, outside the popped clip.
        drawScrollbar(root.canvas, theme, classic, x + width + 10.0f, y, height, maxScroll, scroll, opacity);
    }

    private static <T> void drawCard(
            UiFrame root, UiTheme theme, boolean classic, int accentText, Model<T> model, Hits hits,
            float top, float bottom, Motion motion, T module, float x, float y,
            float w, float h, float mouseX, float mouseY, float alpha) {
        // Animation keys come from the name, so modules with equal names share hover and switch
        // state.
        String key = "tile:" + model.name(module);
        float radius = theme.tileRadius;
        // Hover also requires the pointer inside the viewport's top and bottom, so parts clipped
        // away do not highlight.
        boolean hover = mouseY >= top && mouseY < bottom && mouseX >= x && mouseX < x + w
                && mouseY >= y && mouseY < y + h;
        String unavailable = model.unavailable(module);
        boolean active = unavailable == null;
        // Unavailable cards skip both Motion calls and draw with hover and switch values of 0.
        float hovered = active ? hover(motion, key, hover) : 0.0f;
        String toggleKey = "switch:" + key;
        float enabled = active ? motion.approach(toggleKey, model.enabled(module) ? 1.0f : 0.0f, 20.0f) : 0.0f;
        Canvas canvas = root.canvas;
        // Classic cards add an outer accent ring that fades in with the switch, tint the tile up
        // to 4.5% toward the accent and 5% toward the text on hover, and move the border 78%
        // toward the accent; the other style overlays a translucent fill scaled by hover.
        if (classic) {
            canvas.ring(x - 1.0f, y - 1.0f, w + 2.0f, h + 2.0f, radius + 1.0f,
                    2.0f, Theme.fade(Theme.alpha(theme.accent, 0.14f), alpha * enabled));
            int base = Theme.mix(theme.tile, theme.accent, 0.045f * enabled);
            canvas.rounded(x, y, w, h, radius,
                    Theme.fade(Theme.mix(base, theme.text, 0.05f * hovered), alpha));
            int edge = Theme.mix(theme.border, theme.accent, 0.78f * enabled);
            canvas.ring(x, y, w, h, radius, 1.0f, Theme.fade(edge, alpha));
        } else {
            canvas.rounded(x, y, w, h, radius, Theme.fade(theme.tile, alpha));
            canvas.rounded(x, y, w, h, radius, Theme.fade(0x0AFFFFFF, alpha * hovered));
            canvas.ring(x, y, w, h, radius, 1.0f, Theme.fade(theme.border, alpha));
        }
        PixelRect iconBounds = new PixelRect(x + 10.0f, y + 9.0f, 33.0f, 33.0f);
        int iconColor = active ? theme.accent : 0xFFAAAAAA;
        canvas.rounded(iconBounds.x, iconBounds.y, iconBounds.width, iconBounds.height, 6.0f,
                Theme.fade(Theme.alpha(iconColor, 0.12f), alpha));
        root.centeredText(UiFont.CARD_ICON, model.glyph(module), iconBounds, Theme.fade(iconColor, alpha));
        // Text starts 8 px past the 33-px icon at x+10, and w-58 leaves a 7-px right margin.
        float contentX = x + 51.0f;
        float contentWidth = w - 58.0f;
        // An active name sits at 18.5 with the category under it at 35; an unavailable card has no
        // category, so its name is centered lower at 26.
        root.textCenteredY(UiFont.BODY, root.ellipsis(UiFont.BODY, model.name(module), contentWidth), contentX,
                y + (active ? 18.5f : 26.0f), Theme.fade(active ? theme.text : 0xFFAAAAAA, alpha));
        if (active) {
            root.textCenteredY(UiFont.CAPTION, root.ellipsis(UiFont.CAPTION, model.category(module), contentWidth),
                    contentX, y + 35.0f, Theme.fade(0xFFAAAAAA, alpha));
        }
        // Divider between the header and the action row, skipped when the card is too narrow for
        // the 9-px insets.
        if (w > 18.0f) {
            canvas.rect(x + 9.0f, y + 49.0f, w - 18.0f, 1.0f, Theme.fade(theme.border, alpha));
        }
        // The reason is split at the first ": ", e.g. "Requires: X" draws "Requires:" at y+60 and
        // "X" at y+76; without a separator it is one line at y+67. Returning here leaves the card
        // without hit areas.
        if (!active) {
            int colon = unavailable.indexOf(": ");
            if (colon >= 0) {
                root.textCenteredY(UiFont.CAPTION,
                        root.ellipsis(UiFont.CAPTION, unavailable.substring(0, colon + 1), w - 18.0f),
                        x + 9.0f, y + 60.0f, Theme.fade(0xFFAAAAAA, alpha));
            }
            String detail = colon < 0 ? unavailable : unavailable.substring(colon + 2);
            root.textCenteredY(UiFont.CAPTION,
                    root.ellipsis(UiFont.CAPTION, detail, w - 18.0f),
                    x + 9.0f, y + (colon < 0 ? 67.0f : 76.0f), Theme.fade(0xFFAAAAAA, alpha));
            return;
        }
        Runnable settingsAction = () -> model.settings(module);
        float switchX = x + w - SWITCH_W - 10.0f;
        float switchY = y + 57.0f;
        // Room left of the switch, less 36 more when a favorite button is shown, capped at 74 and
        // never negative: w=166 with favorite gives 74, w=120 gives 28.
        float settingsWidth = Math.min(74.0f, Math.max(0.0f, w - (model.canFavorite() ? 92 : 56)));
        PixelRect actionBounds = new PixelRect(x + 9.0f, y + 54.0f, settingsWidth, 27.0f);
        // The settings label has no hit area of its own; clicks on it reach the card-wide area
        // registered last.
        if (settingsWidth > 0.0f) {
            if (actionBounds.contains(mouseX, mouseY)) {
                canvas.rounded(actionBounds.x, actionBounds.y, actionBounds.width, actionBounds.height,
                        6.0f, Theme.fade(0x0AFFFFFF, alpha));
            }
            root.centeredLabel(UiFont.LABEL, root.ellipsis(UiFont.LABEL, "Settings", settingsWidth - 8.0f), actionBounds,
                    Theme.fade(theme.text, alpha));
        }
        if (model.canFavorite()) {
            // The favorite button sits 32 px left of the switch.
            PixelRect favoriteBounds = new PixelRect(switchX - 32.0f, y + 54.0f, 25.0f, 27.0f);
            drawFavorite(root, favoriteBounds, theme, model.favorite(module),
                    favoriteBounds.contains(mouseX, mouseY), alpha);
            clippedHit(hits, top, bottom, favoriteBounds.x, favoriteBounds.y,
                    favoriteBounds.width, favoriteBounds.height, () -> model.toggleFavorite(module), settingsAction);
        }
        drawSwitch(canvas, theme, classic, accentText, switchX, switchY, enabled, alpha);
        // The switch hit area is padded 4 px on every side.
        clippedHit(hits, top, bottom, switchX - 4.0f, switchY - 4.0f,
                SWITCH_W + 8.0f, SWITCH_H + 8.0f, () -> model.toggle(module), settingsAction);
        // Registered after the smaller areas inside it, with settings as both actions.
        clippedHit(hits, top, bottom, x, y, w, h, settingsAction, settingsAction);
    }

    /**
     * A key seen for the first time is set to 0, so a newly shown card starts unhovered.
     */
    private static float hover(Motion motion, String key, boolean highlighted) {
        String hoverKey = "hover:" + key;
        if (!motion.has(hoverKey)) {
            motion.set(hoverKey, 0.0f);
        }
        return motion.approach(hoverKey, highlighted ? 1.0f : 0.0f, 22.0f);
    }

    /**
     * Clips only vertically: a card at y 180 with height 86 and viewport bottom 200 yields a hit
     * 20 high, and a card fully outside adds nothing.
     */
    private static void clippedHit(Hits hits, float viewportTop, float viewportBottom,
            float x, float y, float width, float height, Runnable left, Runnable right) {
        float top = Math.max(y, viewportTop);
        float bottom = Math.min(y + height, viewportBottom);
        if (top < bottom) {
            hits.add(x, top, width, bottom - top, left, right);
        }
    }

    /**
     * A 999 radius makes pill shapes; the 14-px knob slides 16 px from x+3 to x+19, leaving 3 px
     * on each end of the 36-px track. In classic mode the knob color also moves toward accentText.
     */
    public static void drawSwitch(Canvas canvas, UiTheme theme, boolean classic, int accentText,
            float x, float y, float animation, float alpha) {
        int offTrack = classic ? 0x24FFFFFF : 0xFF495360;
        int onTrack = classic ? theme.accent : Theme.mix(theme.accent, 0xFF000000, 0.18f);
        int knob = classic ? Theme.mix(theme.text, accentText, animation) : theme.text;
        canvas.rounded(x, y, SWITCH_W, SWITCH_H, 999.0f,
                Theme.fade(Theme.mix(offTrack, onTrack, animation), alpha));
        canvas.rounded(x + 3.0f + 16.0f * animation, y + 3.0f, 14.0f, 14.0f, 999.0f, Theme.fade(knob, alpha));
    }

    static void drawFavorite(UiFrame root, PixelRect bounds, UiTheme theme, boolean favorite, boolean hovered, float alpha) {
        // A background is drawn on hover or when favorited, in accent tint for the latter.
        if (hovered || favorite) {
            root.canvas.rounded(bounds.x, bounds.y, bounds.width, bounds.height, 6.0f,
                    Theme.fade(favorite ? Theme.alpha(theme.accent, 0.16f) : 0x0AFFFFFF, alpha));
        }
        root.centeredText(UiFont.ACTION_ICON, "\uf005", bounds, Theme.fade(favorite ? theme.accent : 0xFFAAAAAA, alpha));
    }

    /**
     * The thumb is sized height²/(height+max) with a minimum of 12: height 200 and max 100 give
     * 133.3, and thumbY travels over the remaining 66.7 px in proportion to scroll/max.
     */
    public static void drawScrollbar(Canvas canvas, UiTheme theme, boolean classic,
            float x, float y, float height, float max, float scroll, float alpha) {
        // Draws nothing when there is nothing to scroll or the track is shorter than the minimum
        // thumb.
        if (max <= 0.0f || height < 12.0f) {
            return;
        }
        float thumbHeight = Math.max(12.0f, height * height / (height + max));
        float thumbY = y + (height - thumbHeight) * scroll / max;
        float width = classic ? 2.0f : 3.0f;
        canvas.rounded(x, y, width, height, width / 2.0f, Theme.fade(0x14FFFFFF, alpha));
        canvas.rounded(x, thumbY, width, thumbHeight, width / 2.0f,
                Theme.fade(classic ? 0xFFAAAAAA : theme.accent, alpha));
    }
}
