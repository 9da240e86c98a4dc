/*
 * The "Dynamic Lights" module. Lets held and dropped light sources light up the world around them
 * through DynamicLightAccess.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.DynamicLightAccess;

public final class PortableDynamicLights implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Dynamic Lights", DynamicLightAccess.class);
    private final DynamicLightAccess lights;

    public PortableDynamicLights(DynamicLightAccess lights) {
        this.lights = lights;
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
