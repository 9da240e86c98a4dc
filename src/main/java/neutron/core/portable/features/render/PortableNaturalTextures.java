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
        terrain.setVariation(PortableNaturalTextures::variant);
    }

    @Override
    public void disable() {
        terrain.setVariation(null);
    }

    /** A fixed pseudo-random turn and mirror per position, so a block looks the same every rebuild. */
    static int variant(int x, int y, int z) {
        long hash = x * 3129871L ^ z * 116129781L ^ y;
        hash = hash * hash * 42317861L + hash * 11L;
        return (int) (hash >>> 16) & 7;
    }
}
