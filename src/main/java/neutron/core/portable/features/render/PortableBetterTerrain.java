/*
 * The "Better Grass and Snow" module. Extends grass and snow over the sides of the blocks beneath
 * them through the shared TerrainQuadAccess.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.TerrainQuadAccess;

public final class PortableBetterTerrain implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Better Grass and Snow", TerrainQuadAccess.class);
    private final TerrainQuadAccess terrain;

    public PortableBetterTerrain(TerrainQuadAccess terrain) {
        this.terrain = terrain;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        terrain.setCovering(PortableBetterTerrain::covers);
    }

    @Override
    public void disable() {
        terrain.setCovering(null);
    }

    /** Grass-topped blocks take their top texture on the sides, and so does any block under snow. */
    static boolean covers(String block, String above) {
        String path = block.substring(block.indexOf(':') + 1);
        return path.equals("grass_block") || path.equals("mycelium") || path.equals("podzol")
                || above != null && above.substring(above.indexOf(':') + 1).equals("snow");
    }
}
