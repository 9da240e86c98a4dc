/*
 * The "HUD" module: the overlay that lists the active modules by category. It owns the accent
 * setting and reads the active modules from a live supplier on every use.
 */
package neutron.core.portable.features.hud;

import java.util.Map;
import java.util.function.Supplier;

import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.GameState;

public final class HudOverlay implements HudModule {
    public HudOverlay(GameState game, String releaseId, Supplier<Map<String, String>> activeModules) {
        // not yet: hud
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return PortableModuleDescriptor.forModule("HUD");
    }

    @Override
    public void setAccent(int accent) {
        // not yet: hud
    }
}
