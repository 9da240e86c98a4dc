/*
 * The "Custom Colors" module. Applies custom colours to the world through WorldColorAccess.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.WorldColorAccess;

public final class PortableCustomColors implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Custom Colors", WorldColorAccess.class);
    private final WorldColorAccess colors;

    public PortableCustomColors(WorldColorAccess colors) {
        this.colors = colors;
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
