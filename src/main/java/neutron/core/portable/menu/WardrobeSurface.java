/*
 * Lays out and paints the body of the wardrobe page: the preview, a chooser per cosmetic slot, the
 * tint rail and the text fields of the Cosmetics module, and the local custom capes. Click targets
 * go back to the menu through Input; height gives the content height for scrolling, as measured
 * by the last draw.
 *
 * The preview sits on the left when the page is wide enough and on top otherwise. Beside or below
 * it come a switch that turns the module on or off, then the module's settings in their order:
 * each slot's choices as a row of chips (the catalog label, with the item's hosted texture as a
 * thumbnail), the colour as a swatch over the palette rail, text settings as fields, and last the
 * local capes, one chip each, which wear that file as the custom cape.
 */
package neutron.core.portable.menu;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import neutron.core.cosmetics.Catalog;
import neutron.core.cosmetics.CosmeticAssets;
import neutron.core.cosmetics.PublishedCatalog;
import neutron.core.cosmetics.Slot;
import neutron.core.cosmetics.WardrobePalette;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

final class WardrobeSurface {
    private static final float GAP = 8, CHIP = 28, THUMB = 18, RAIL = 14, SECTION = 22;

    /** The menu's side of the surface: click targets, the preview drag, the tint rail, scrolling and text fields. */
    interface Input {
        void hit(float x, float y, float width, float height, Runnable action);
        void preview(float x, float y, float width, float height);
        void tint(MenuSetting<?> setting, float x, float y, float width, float height);
        void scroll(float value);
        void textField(MenuSetting<?> setting, float x, float y, float width);
    }

    private LocalCosmeticStore store;
    private float height;

    void localStore(LocalCosmeticStore store) {
        this.store = store;
    }

    float height(float width) {
        return height;
    }

    void draw(UiFrame ui, UiTheme theme, Input input, MenuModule cosmetics, WardrobeView preview,
            float x, float y, float width, float clipTop, float clipBottom, boolean classic,
            float mouseX, float mouseY) {
        boolean beside = width >= 560;
        float previewWidth = beside ? 240 : width, previewHeight = beside ? 320 : 260;
        PixelRect box = new PixelRect(x, y, previewWidth, previewHeight);
        ui.tile(box, theme);
        if (preview != null && y + previewHeight > clipTop && y < clipBottom) {
            preview.draw(ui.canvas, box.x, box.y, box.width, box.height - SECTION);
            input.preview(box.x, box.y, box.width, box.height);
        }
        ui.text(UiFont.CAPTION, preview == null ? "No preview in this game" : "Drag to turn",
                x + 10, y + previewHeight - SECTION + 2, UiTheme.TEXT_DIM);
        float left = beside ? x + previewWidth + 20 : x, column = beside ? width - previewWidth - 20 : width;
        float top = beside ? y : y + previewHeight + 16;
        float cursor = chips(ui, theme, input, classic, mouseX, mouseY, left, top, column,
                List.of(cosmetics.enabled() ? "Wearing cosmetics" : "Not wearing cosmetics"),
                cosmetics.enabled() ? 0 : -1, choice -> cosmetics.setEnabled(!cosmetics.enabled()));
        MenuSetting<?> cape = null, customCape = null;
        for (MenuSetting<?> setting : cosmetics.settings()) {
            Slot slot = setting.kind == MenuSetting.Kind.MODE ? slot(setting.name) : null;
            if (slot != null) {
                if (slot == Slot.CAPE) cape = setting;
                cursor = label(ui, setting.label(), left, cursor);
                @SuppressWarnings("unchecked")
                List<String> choices = (List<String>) setting.choices();
                cursor = chips(ui, theme, input, classic, mouseX, mouseY, left, cursor, column, choices,
                        choices.indexOf(setting.read.get()), choice -> setting.choose(choice));
            } else if (setting.kind == MenuSetting.Kind.COLOR) {
                cursor = label(ui, setting.label(), left + 22, cursor);
                ui.canvas.rounded(left, cursor - SECTION + 2, 16, 16, 4, 0xFF000000 | (Integer) setting.read.get());
                int steps = 48;
                for (int i = 0; i < steps; i++)
                    ui.canvas.rect(left + column * i / steps, cursor, column / steps + 1, RAIL,
                            WardrobePalette.pick((i + 0.5F) / steps));
                input.tint(setting, left, cursor, column, RAIL);
                cursor += RAIL + GAP * 2;
            } else if (setting.kind == MenuSetting.Kind.TEXT) {
                if ("Custom Cape".equals(setting.name)) customCape = setting;
                cursor = label(ui, setting.label(), left, cursor);
                input.textField(setting, left, cursor, column);
                cursor += 30 + GAP * 2;
            }
        }
        Path folder = store == null ? null : store.folder();
        if (folder != null && cape != null && customCape != null) {
            cursor = label(ui, "Local capes", left, cursor);
            List<String> files = store.capes();
            if (files.isEmpty()) {
                ui.text(UiFont.CAPTION, ui.ellipsis(UiFont.CAPTION, "Drop a PNG into " + folder, column),
                        left, cursor, UiTheme.TEXT_DIM);
                cursor += SECTION;
            } else {
                MenuSetting<?> wear = cape, file = customCape;
                int worn = "custom".equals(cape.read.get()) ? files.indexOf(file.read.get()) : -1;
                cursor = chips(ui, theme, input, classic, mouseX, mouseY, left, cursor, column, files,
                        worn, choice -> {
                            file.commit(choice);
                            wear.choose("custom");
                        });
            }
        }
        height = Math.max(previewHeight, cursor - y);
    }

    private static Slot slot(String name) {
        for (Slot slot : Slot.values())
            if (slot.key.equalsIgnoreCase(name)) return slot;
        return null;
    }

    private static float label(UiFrame ui, String text, float x, float y) {
        ui.text(UiFont.LABEL, text, x, y, UiTheme.TEXT_DIM);
        return y + SECTION;
    }

    /** Lays out one chip per value, wrapping within width; returns the y below the last row. */
    private static float chips(UiFrame ui, UiTheme theme, Input input, boolean classic, float mouseX,
            float mouseY, float x, float y, float width, List<String> values, int active,
            Consumer<String> pick) {
        float cx = x, cy = y;
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            String thumbnail = thumbnail(value);
            String text = text(value);
            float chip = ui.canvas.textWidth(UiFont.LABEL.face, UiFont.LABEL.size, text) + 24
                    + (thumbnail == null ? 0 : THUMB + 6);
            chip = Math.min(chip, width);
            if (cx > x && cx + chip > x + width) {
                cx = x;
                cy += CHIP + GAP;
            }
            PixelRect rect = new PixelRect(cx, cy, chip, CHIP);
            MenuControls.action(ui, theme, classic, "", rect, i == active, mouseX, mouseY);
            float textX = cx + 10;
            if (thumbnail != null) {
                ui.canvas.image(thumbnail, textX, cy + (CHIP - THUMB) / 2, THUMB, THUMB, 0xFFFFFFFF);
                textX += THUMB + 6;
            }
            ui.textCenteredY(UiFont.LABEL, ui.ellipsis(UiFont.LABEL, text, cx + chip - 10 - textX),
                    textX, cy + CHIP / 2, i == active ? theme.accent : 0xFFD2DBDF);
            input.hit(cx, cy, chip, CHIP, () -> pick.accept(value));
            cx += chip + GAP;
        }
        return cy + CHIP + GAP * 2;
    }

    private static String text(String value) {
        if ("none".equals(value)) return "None";
        if ("custom".equals(value)) return "Custom";
        String label = Catalog.label(value);
        return label == null ? value : label;
    }

    /** The image key of a catalog item's first texture, drawn from the cosmetics host. */
    private static String thumbnail(String id) {
        PublishedCatalog.Item item = CosmeticAssets.catalog().items.get(id);
        return item == null || item.textureKeys().isEmpty() ? null : "cosmetics/" + item.textureKeys().get(0) + ".png";
    }
}
