/*
 * Holds the ClickGUI style model and tracks changes that still need to be persisted. load fills
 * the model from a saved map. widgets builds the menu rows, and their setters go through edit,
 * which updates the setting, marks the model custom and records the setting's JSON value in edits.
 * save merges those edits into the "style" entry of the GUI map. When presets is set, a preset row
 * replaces the separate accent row, and save hands off entirely to presets.remember without
 * writing edits.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import neutron.core.module.config.ThemePresets;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.ui.theme.MenuStyle;

/** ClickGUI theme model with optional presets and pending edits. */
final class InterfaceStyle {
    final MenuStyle model = new MenuStyle();
    /**
     * Null means no preset manager, which changes both the rows widgets builds and what save
     * writes.
     */
    ThemePresets presets;
    /**
     * Maps a setting name to its JSON value in first-edit order. A later edit to the same name
     * overwrites the earlier value.
     */
    private final Map<String, Object> edits = new LinkedHashMap<>();

    /** Restores the stored preset, then applies the valid saved values. */
    void load(Object saved) {
        // Anything that is not a map is treated as empty, so restorePreset and every fromJson
        // receive null.
        Map<?, ?> style = saved instanceof Map ? (Map<?, ?>) saved : Collections.emptyMap();
        // Clears pending edits so that freshly loaded values are not saved back as changes.
        edits.clear();
        model.restorePreset(style.get("preset"), style.get("base"));
        for (Setting<?> setting : model.settings) {
            Object value = style.get(setting.getName());
            // A value is skipped in two cases: a non-finite number (NaN or infinity) for a number
            // setting, or a string for a color setting that is not one to six hex digits with an
            // optional '#'. For example, "ff8800" passes and "#12G" is skipped. Every other
            // combination reaches fromJson.
            if ((!(setting instanceof NumberSetting) || !(value instanceof Number)
                    || Double.isFinite(((Number) value).doubleValue()))
                    && (!(setting instanceof ColorSetting) || !(value instanceof String)
                    || ((String) value).matches("#?[0-9a-fA-F]{1,6}"))) {
                setting.fromJson(value);
            }
        }
    }

    /** Builds the menu rows for the style settings. */
    List<MenuSetting<?>> widgets(MenuSetting<Integer> accent, Consumer<Setting<?>> changed) {
        List<MenuSetting<?>> widgets = new ArrayList<>();
        if (presets != null) {
            // The preset name row always comes first when presets exist.
            widgets.add(MenuSetting.local(presets.name, String::valueOf));
            // Read-only presets expose only the preset row.
            if (!presets.editable()) return widgets;
        }
        for (Setting<?> setting : model.settings) {
            // The accent row is left out when there are no presets, because the caller's own
            // accent row is inserted after auto scale instead. The scale row is hidden while auto
            // scale is on.
            if ((setting == model.accent && presets == null)
                    || (setting == model.scale && model.autoScale.isOn())) continue;
            if (setting instanceof BoolSetting) {
                BoolSetting choice = (BoolSetting) setting;
                widgets.add(MenuSetting.toggle(
                        choice == model.autoScale ? "Auto ClickGUI scale" : choice.getName(),
                        choice::get, value -> edit(choice, value, changed)));
                // Puts the supplied accent row directly under the auto-scale toggle.
                if (choice == model.autoScale && accent != null && presets == null) {
                    widgets.add(accent);
                }
            } else if (setting instanceof ModeSetting) {
                ModeSetting mode = (ModeSetting) setting;
                widgets.add(MenuSetting.dynamicMode(mode.getName(),
                        mode::choices, mode::get, value -> edit(mode, value, changed)));
            } else if (setting instanceof NumberSetting) {
                NumberSetting number = (NumberSetting) setting;
                widgets.add(MenuSetting.number(
                        number == model.scale ? "ClickGUI scale" : number.getName(),
                        number.getMin(), number.getMax(), number.getStep(), number::get,
                        value -> edit(number, value, changed)));
            } else if (setting instanceof ColorSetting) {
                ColorSetting color = (ColorSetting) setting;
                widgets.add(MenuSetting.color(color.getName(), color::get,
                        value -> edit(color, value, changed)));
            }
        }
        return widgets;
    }

    /**
     * Records every setting after restoring the preset, so the next save writes the whole preset
     * and not just the settings the user touched.
     */
    void selectPreset(String name) {
        model.restorePreset(name, null);
        for (Setting<?> setting : model.settings) {
            edits.put(setting.getName(), setting.toJson());
        }
    }

    void recordPreset() {
        // Stores the model's current preset name among the pending edits.
        edits.put("preset", model.preset());
    }

    /**
     * The order is set the value, mark the model custom, record it, then notify. The listener
     * therefore sees the updated setting.
     */
    private <T> void edit(Setting<T> setting, T value, Consumer<Setting<?>> changed) {
        setting.set(value);
        model.markCustom();
        edits.put(setting.getName(), setting.toJson());
        changed.accept(setting);
    }

    /** Merges pending edits into the stored style, or lets the presets save themselves. */
    void save(Map<String, Object> gui) {
        if (presets != null) {
            presets.remember(gui);
            return;
        }
        // With nothing pending, the GUI map is left untouched.
        if (edits.isEmpty()) return;
        Map<String, Object> style = new LinkedHashMap<>();
        Object existing = gui.get("style");
        if (existing instanceof Map) {
            // Copies the existing style, keeping only entries with string keys.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) existing).entrySet()) {
                if (entry.getKey() instanceof String) {
                    style.put((String) entry.getKey(), entry.getValue());
                }
            }
        }
        // Pending edits override the old entries, and base and preset are then written from the
        // model so they reflect its final state.
        style.putAll(edits);
        style.put("base", model.base());
        style.put("preset", model.preset());
        gui.put("style", style);
    }
}
