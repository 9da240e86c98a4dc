/*
 * The "Natural Textures" module. Rotates and flips block textures by position so repeated blocks
 * look less uniform, through the shared TerrainQuadAccess.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.TerrainQuadAccess;

public final class PortableNaturalTextures implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Natural Textures", TerrainQuadAccess.class);
    private final TerrainQuadAccess terrain;

    public PortableNaturalTextures(TerrainQuadAccess terrain) {
        this.terrain = terrain;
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
