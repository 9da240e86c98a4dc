/*
 * The "Mob Size" module. Scales how large mobs are drawn through MobSizeAccess.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.MobSizeAccess;

public final class MobSize implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Mob Size", MobSizeAccess.class);
    private final MobSizeAccess sizes;

    public MobSize(MobSizeAccess sizes) {
        this.sizes = sizes;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        // not yet: features
    }

    @Override
    public void disable() {
        // not yet: features
    }
}
