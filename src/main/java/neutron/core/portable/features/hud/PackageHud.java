/*
 * A HUD module drawn from an installed HUD package; its module name is the package id, and an
 * updated package replaces the one it draws.
 */
package neutron.core.portable.features.hud;

import neutron.core.packages.HudPackage;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.GameState;

public final class PackageHud implements HudModule {
    private final String id;

    public PackageHud(GameState game, HudPackage spec) {
        id = spec.id;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return PortableModuleDescriptor.forModule(id);
    }

    public void update(HudPackage spec) {
        // not yet: hud
    }

    @Override
    public void setAccent(int accent) {
        // not yet: hud
    }
}
