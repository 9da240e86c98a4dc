/*
 * Lays out and paints the menu's interface settings page inside a centered, scrolled body
 * rectangle. contentHeight adds up the same rows that draw steps through, so the scroll range
 * matches what is painted. draw moves a running y down from the scrolled top through these rows:
 * the window tool row, an optional configuration row, the window setting row, then either two
 * theme-preset rows or one fixed preset row, then the setting rows and the developer box. All
 * backgrounds, widgets and click handling are passed to the Controls callbacks, and only rows that
 * overlap the body are drawn.
 */
package neutron.core.portable.menu;

import java.util.List;
import java.util.function.ToIntFunction;

import neutron.core.module.config.ThemePresets;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;

public final class InterfacePage {
    /**
     * Label of the reset button drawn on the first row.
     */
    public static final String RESET_WINDOW = "Reset window";

    private static final float TOOL_ROW = 48f;
    private static final float ROW_GAP = 8f;

    private InterfacePage() {}

    /**
     * Width is the window width minus a 20px margin on each side, capped at 600 and floored at 0,
     * then centered. For example, a 500-wide window gives a 460-wide body at window.x + 20, and a
     * 1000-wide window gives 600 at window.x + 200. The body starts 60px below the window top and
     * runs down to headerBottom, with its height clamped to zero.
     */
    public static PixelRect body(PixelRect window, float headerBottom) {
        float width = Math.max(0f, Math.min(600f, window.width - 40f));
        float top = window.y + 60f;
        return new PixelRect(
                window.x + (window.width - width) / 2f,
                top,
                width,
                Math.max(0f, headerBottom - top));
    }

    public static <S> float contentHeight(
            S windowRow,
            List<S> settingRows,
            ToIntFunction<S> rowHeight,
            DeveloperSettings developer,
            float width,
            boolean showConfiguration,
            ThemePresets themePresets) {
        // The fixed 96 + 24 equals the two rows that are always drawn (reset and preset, 48 + 8
        // each) plus the 8px gap after the window row, so the sum matches what draw advances.
        float height = 96f + rowHeight.applyAsInt(windowRow) + 24f;
        for (S row : settingRows) height += rowHeight.applyAsInt(row) + ROW_GAP;
        // Theme presets add a second tool row for the create/save/rename/delete actions.
        if (themePresets != null) height += TOOL_ROW + ROW_GAP;
        return height
                + developer.height(width)
                + (showConfiguration ? TOOL_ROW + ROW_GAP : 0f);
    }

    public static <S> void draw(UiFrame frame, PixelRect body, float scroll, String preset,
            int textColor, S windowRow, List<S> settingRows, ToIntFunction<S> rowHeight,
            Runnable resetWindow, Runnable openConfiguration, DeveloperSettings developer,
            ThemePresets themePresets, Runnable changed,
            Controls<S> controls) {
        // Everything is painted inside a clip of the body, so rows that are only partly scrolled
        // into view get cut at its edges.
        frame.clipped(body, () -> {
        // y always moves forward, even for rows that are not drawn, so later rows keep their place
        // under scrolling.
        float y = body.y - scroll;
        float x = body.x;
        float right = x + body.width;

        if (visibleRow(body, y, TOOL_ROW)) {
            PixelRect row = new PixelRect(x, y, body.width, TOOL_ROW);
            controls.plate(row);
            // The button takes 148px or 55% of the body, whichever is smaller. The title is
            // ellipsized to the space left over, minus padding.
            float width = Math.min(148f, body.width * 0.55f);
            frame.textCenteredY(UiFont.BODY,
                    frame.ellipsis(UiFont.BODY, "Menu window", body.width - width - 36f),
                    x + 14f, y + 24f, textColor);
            controls.action(RESET_WINDOW,
                    new PixelRect(right - width - 14f, y + 10f, width, 28f), false, resetWindow);
        }
        y += TOOL_ROW + ROW_GAP;

        if (openConfiguration != null) {
            if (visibleRow(body, y, TOOL_ROW)) {
                PixelRect row = new PixelRect(x, y, body.width, TOOL_ROW);
                controls.plate(row);
                float width = Math.min(148f, body.width * 0.55f);
                frame.textCenteredY(UiFont.BODY, "Configuration", x + 14f, y + 24f, textColor);
                controls.action("Version settings",
                        new PixelRect(right - width - 14f, y + 10f, width, 28f), false,
                        openConfiguration);
            }
            y += TOOL_ROW + ROW_GAP;
        }

        // The window setting row is measured once and reused for both drawing and the y step.
        int windowHeight = rowHeight.applyAsInt(windowRow);
        settingRow(body, y, windowHeight, windowRow, controls);
        y += windowHeight + ROW_GAP;

        if (themePresets != null) {
            if (visibleRow(body, y, TOOL_ROW)) {
                PixelRect row = new PixelRect(x, y, body.width, TOOL_ROW);
                controls.plate(row);
                float half = body.width * 0.5f;
                // An empty status message falls back to a plain "Theme preset" title.
                String status = themePresets.message().isEmpty() ? "Theme preset" : themePresets.message();
                frame.textCenteredY(UiFont.BODY, frame.ellipsis(UiFont.BODY,
                        status, half - 24f), x + 12f, y + 24f, textColor);
                // Clicking cycles to the next preset, then runs changed so the caller can react to
                // the new style.
                controls.action(themePresets.selected() + "  ›",
                        new PixelRect(x + half, y + 10f, half - 12f, 28f), false, () -> {
                            themePresets.action("Next");
                            changed.run();
                        });
            }
            y += TOOL_ROW + ROW_GAP;
            if (visibleRow(body, y, TOOL_ROW)) {
                PixelRect row = new PixelRect(x, y, body.width, TOOL_ROW);
                controls.plate(row);
                String[] actions = themePresets.editable()
                        ? new String[] { "Create from…", "Save", "Rename", "Delete" }
                        : new String[] { "Create from…" };
                // Non-editable presets only offer the create action.
                float width = (body.width - 16f) / actions.length;
                for (int index = 0; index < actions.length; index++) {
                    String action = actions[index];
                    controls.action(action,
                            new PixelRect(x + 8f + width * index, y + 10f, width - 4f, 28f),
                            false, () -> {
                                themePresets.action(action);
                                changed.run();
                            });
                }
            }
        } else if (visibleRow(body, y, TOOL_ROW)) {
            PixelRect row = new PixelRect(x, y, body.width, TOOL_ROW);
            controls.plate(row);
            String label = "Custom".equals(preset) ? "Preset · Custom" : "Preset";
            UiFont presetFont = UiFont.BODY;
            frame.text(presetFont,
                    frame.ellipsis(presetFont, label, body.width - 188f),
                    x + 14f, y + (TOOL_ROW - frame.canvas.lineHeight(
                            presetFont.face, presetFont.size)) / 2f, textColor);
            // The buttons sit at right-164 and right-86, each 72px wide, leaving a 6px gap between
            // them and a 14px right margin.
            controls.preset("Modern",
                    new PixelRect(right - 164f, y + 10f, 72f, 28f), "Modern".equals(preset));
            controls.preset("Classic",
                    new PixelRect(right - 86f, y + 10f, 72f, 28f), "Classic".equals(preset));
        }
        // Steps past the preset row in both branches; in the theme case this is the second tool
        // row.
        y += TOOL_ROW + ROW_GAP;

        for (S setting : settingRows) {
            // Once y passes the body bottom, no later row can be visible. Breaking here also
            // leaves y at or below the bottom, so the developer box is skipped.
            if (y >= body.y + body.height) break;
            int height = rowHeight.applyAsInt(setting);
            settingRow(body, y, height, setting, controls);
            y += height + ROW_GAP;
        }
        float developerHeight = developer.height(body.width);
        // Draws the developer box only when it has height and overlaps the body vertically.
        if (developerHeight > 0f && y < body.y + body.height
                && y + developerHeight > body.y) {
            PixelRect box = new PixelRect(body.x, y, body.width, developerHeight);
            controls.plate(box);
            developer.draw(frame, box, textColor, controls::action);
        }
        });
    }
    /**
     * A row counts as visible if any part of it lies between the body top and bottom. Edges that
     * only touch do not count.
     */
    private static boolean visibleRow(PixelRect body, float y, float height) {
        return y + height > body.y && y < body.y + body.height;
    }

    private static <S> void settingRow(PixelRect body, float y, int height, S setting,
            Controls<S> controls) {
        if (!visibleRow(body, y, height)) return;
        controls.plate(new PixelRect(body.x, y, body.width, height));
        // The setting widget is inset 14px on each side, with its width clamped to zero.
        controls.setting(setting, new PixelRect(body.x + 14f, y, Math.max(0f, body.width - 28f), height));
    }

    /**
     * Callbacks that paint and wire each element. plate draws a row background, and the others
     * draw a preset toggle, a setting widget or an action button.
     */
    public interface Controls<S> {
        void plate(PixelRect bounds);

        void preset(String label, PixelRect bounds, boolean active);

        void setting(S setting, PixelRect row);

        void action(String label, PixelRect bounds, boolean active, Runnable run);
    }
}
