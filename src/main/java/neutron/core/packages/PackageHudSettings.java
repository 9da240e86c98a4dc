/*
 * Builds the menu row of a package HUD in the module catalog's row form.
 */
package neutron.core.packages;

import java.util.List;
import java.util.Map;

public final class PackageHudSettings {
    private PackageHudSettings() {
    }

    public static Map<?, ?> menu(String id) {
        // not yet: hud
        return Map.of("name", id, "category", "Hud", "keybind", 0, "settings", List.of());
    }
}
