/*
 * Builds the menu row of a package HUD in the module catalog's row form. Its settings are HudText's
 * shared text settings, with the bounds and defaults HudText and HudWidth give the package id.
 */
package neutron.core.packages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.hud.HudWidth;

public final class PackageHudSettings {
    private PackageHudSettings() {
    }

    public static Map<?, ?> menu(String id) {
        List<Map<String, Object>> settings = new ArrayList<>();
        for (Setting<?> setting : List.of(
                new NumberSetting(HudText.WIDTH_SETTING, HudWidth.minimum(id), HudText.MAX_WIDTH, 1, HudWidth.defaultValue(id)),
                new BoolSetting(HudText.FLIP_LABEL_VALUE, false),
                new BoolSetting(HudText.CENTER_HORIZONTAL, HudText.centeredByDefault(id)),
                new BoolSetting(HudText.CENTER_VERTICAL, HudText.verticallyCenteredByDefault(id))))
            settings.add(SettingDescriptor.of(setting).toJson());
        return Map.of("name", id, "description", "Drawn from the HUD package " + id + ".json.", "category", "Hud",
                "enabled", false, "keybind", 0, "settings", settings);
    }
}
