/*
 * The "Fog" module. Removes the game's fog through FogControl.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.FogControl;

public final class PortableFog implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Fog", FogControl.class);
    private final FogControl fog;

    public PortableFog(FogControl fog) {
        this.fog = fog;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        fog.setFog(PortableFog::end);
    }

    @Override
    public void disable() {
        fog.setFog(null);
    }

    /** Moves the end of the fog past twice the render distance, so no fog is drawn. */
    static float end(float vanillaEnd, float renderDistance) {
        return Math.max(vanillaEnd, renderDistance * 2F);
    }
}
