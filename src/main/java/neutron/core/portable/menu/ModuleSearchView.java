/*
 * Draws search results as one scrolling column: a Modules heading with a row for each matching
 * module, then a Settings heading with a row for each matching setting. Module rows reuse
 * ModuleGrid's switch, favorite button and Model actions, drawn in their final state without
 * Motion. Setting rows hand their match to openSetting when clicked. Every hit area is intersected
 * with bounds before it is registered, and an unavailable module's shortened reason is shown as a
 * tooltip after the clipped pass.
 */
package neutron.core.portable.menu;

import java.util.List;
import java.util.function.Consumer;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/**
 * Draws full-width module and nested-setting search results.
 */
public final class ModuleSearchView {
    /**
     * Row pitch; each plate is drawn 6 px shorter, leaving the space between rows.
     */
    private static final int ROW_HEIGHT = 53;
    private static final int HEADING_HEIGHT = 28;

    private ModuleSearchView() {
    }

    public static <M> void draw(
            UiFrame root, UiTheme theme, boolean classic, int accentText, PixelRect bounds,
            List<M> modules, List<ModuleSearch.Match<M>> settings, ModuleGrid.Model<M> model,
            Consumer<ModuleSearch.Match<M>> openSetting, ModuleGrid.Scroll scrollUpdate,
            ModuleGrid.Hits hits, float delta, float mouseX, float mouseY, float alpha) {
        // The Settings heading is always counted, and modules add their own heading plus an 8-px
        // spacer: 2 modules and 3 settings give 5*53+28+36 = 329, so a bounds height of 250 allows
        // 79.
        float content = (modules.size() + settings.size()) * (float) ROW_HEIGHT + HEADING_HEIGHT;
        if (!modules.isEmpty()) {
            content += HEADING_HEIGHT + 8.0f;
        }
        float maximum = Math.max(0.0f, content - bounds.height);
        float scroll = scrollUpdate.update(maximum, delta);
        // An array, because the lambda below can only capture effectively final locals.
        String[] tooltip = new String[1];
        root.clipped(bounds, () -> {
            float y = bounds.y - scroll;
            if (!modules.isEmpty()) {
                heading(root, bounds, y, "Modules", alpha);
                y += HEADING_HEIGHT;
                for (M module : modules) {
                    // Returning ends the whole lambda, skipping the Settings section, which lies
                    // further down anyway.
                    if (y >= bounds.y + bounds.height) {
                        return;
                    }
                    PixelRect row = new PixelRect(bounds.x, y, bounds.width, ROW_HEIGHT - 6.0f);
                    y += ROW_HEIGHT;
                    // Rows above the viewport still advance y so that later rows keep their
                    // positions.
                    if (row.y + row.height <= bounds.y) {
                        continue;
                    }
                    String unavailable = model.unavailable(module);
                    boolean hovered = unavailable == null && bounds.contains(mouseX, mouseY) && row.contains(mouseX, mouseY);
                    plate(root, theme, row, hovered, alpha);
                    float switchX = row.x + row.width - 49.0f;
                    float center = row.y + row.height / 2.0f;
                    // The name leaves 100 px for the favorite button and switch; an unavailable
                    // name moves up 9 px to make room for its reason.
                    root.textCenteredY(UiFont.BODY, root.ellipsis(UiFont.BODY, model.name(module), row.width - 100.0f),
                            row.x + 14.0f, unavailable == null ? center : center - 9.0f, Theme.fade(unavailable == null ? 0xFFFFFFFF : 0xFFAAAAAA, alpha));
                    if (unavailable != null) {
                        String detail = root.ellipsis(UiFont.CAPTION, unavailable, row.width - 32.0f);
                        // The tooltip is set only when the reason was shortened and the pointer is
                        // on the visible part of this row.
                        if (!detail.equals(unavailable) && row.contains(mouseX, mouseY) && bounds.contains(mouseX, mouseY)) {
                            tooltip[0] = unavailable;
                        }
                        root.textCenteredY(UiFont.CAPTION, detail, row.x + 14.0f, center + 9.0f, Theme.fade(0xFFAAAAAA, alpha));
                        continue;
                    }
                    Runnable settingsAction = () -> model.settings(module);
                    if (model.canFavorite()) {
                        PixelRect favoriteBounds = new PixelRect(switchX - 28.0f, row.y + 13.0f, 20.0f, 20.0f);
                        ModuleGrid.drawFavorite(root, favoriteBounds, theme, model.favorite(module),
                                favoriteBounds.contains(mouseX, mouseY), alpha);
                        addHit(bounds, favoriteBounds, hits, () -> model.toggleFavorite(module), settingsAction);
                    }
                    ModuleGrid.drawSwitch(root.canvas, theme, classic, accentText,
                            switchX, row.y + 13.0f, model.enabled(module) ? 1.0f : 0.0f, alpha);
                    addHit(bounds, new PixelRect(switchX - 4.0f, row.y + 9.0f,
                            ModuleGrid.SWITCH_W + 8.0f, ModuleGrid.SWITCH_H + 8.0f),
                            hits, () -> model.toggle(module), settingsAction);
                    // The row-wide area comes after the switch and favorite areas and uses
                    // settings for both actions.
                    addHit(bounds, row, hits, settingsAction, settingsAction);
                }
                // Matches the 8-px spacer counted in content.
                y += 8.0f;
            }
            // Drawn even with no setting matches, in line with content always counting this
            // heading.
            heading(root, bounds, y, "Settings", alpha);
            y += HEADING_HEIGHT;
            for (ModuleSearch.Match<M> result : settings) {
                if (y >= bounds.y + bounds.height) {
                    break;
                }
                PixelRect row = new PixelRect(bounds.x, y, bounds.width, ROW_HEIGHT - 6.0f);
                y += ROW_HEIGHT;
                if (row.y + row.height <= bounds.y) {
                    continue;
                }
                plate(root, theme, row, bounds.contains(mouseX, mouseY) && row.contains(mouseX, mouseY), alpha);
                float center = row.y + row.height / 2.0f;
                root.textCenteredY(UiFont.BODY, root.ellipsis(UiFont.BODY, result.setting.label(), row.width - 60.0f),
                        row.x + 14.0f, center - 9.0f, Theme.fade(0xFFFFFFFF, alpha));
                // The caption shows the owning module's name and the setting's group.
                String path = model.name(result.module) + " / " + result.group();
                root.textCenteredY(UiFont.CAPTION, root.ellipsis(UiFont.CAPTION, path, row.width - 60.0f),
                        row.x + 14.0f, center + 9.0f, Theme.fade(0xFFAAAAAA, alpha));
                root.textCenteredY(UiFont.BODY, "›", row.x + row.width - 25.0f, center, Theme.fade(theme.accent, alpha));
                Runnable openSettingAction = () -> openSetting.accept(result);
                addHit(bounds, row, hits, openSettingAction, openSettingAction);
            }
        });
        if (tooltip[0] != null) {
            ModuleSettingsView.tooltip(root, theme, bounds, mouseX, mouseY, alpha, tooltip[0]);
        }
        ModuleGrid.drawScrollbar(root.canvas, theme, classic, bounds.x + bounds.width + 10.0f, bounds.y, bounds.height, maximum, scroll, alpha);
    }

    private static void heading(UiFrame root, PixelRect bounds, float y, String text, float alpha) {
        root.text(UiFont.SEMIBOLD, text, bounds.x + 4.0f, y + 6.0f, Theme.fade(0xFFAAAAAA, alpha));
    }

    private static void plate(UiFrame root, UiTheme theme, PixelRect row, boolean hovered, float alpha) {
        Canvas canvas = root.canvas;
        canvas.rounded(row.x, row.y, row.width, row.height, 6.0f,
                Theme.fade(hovered ? 0xEE202B36 : theme.tile, alpha));
        canvas.ring(row.x, row.y, row.width, row.height, 6.0f, 1.0f, Theme.fade(theme.border, alpha));
    }

    /**
     * Intersects with the viewport and skips empty results, so rows scrolled out of view register
     * nothing.
     */
    private static void addHit(PixelRect bounds, PixelRect row, ModuleGrid.Hits hits, Runnable left, Runnable right) {
        PixelRect clipped = bounds.intersection(row);
        if (clipped.width > 0.0f && clipped.height > 0.0f) {
            hits.add(clipped.x, clipped.y, clipped.width, clipped.height, left, right);
        }
    }
}
