/*
 * The "Cosmetics" module. Dresses players in the outfit chosen in its settings, including the
 * local custom cape, by handing cosmetic meshes to PlayerWearables.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.PlayerWearables;

public final class Wearables implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Cosmetics", PlayerWearables.class);
    private final PlayerWearables wearables;
    private final LocalCosmeticStore local;

    public Wearables(PlayerWearables wearables, LocalCosmeticStore local) {
        this.wearables = wearables;
        this.local = local;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        // not yet: cosmetics
    }

    @Override
    public void disable() {
        // not yet: cosmetics
    }
}
