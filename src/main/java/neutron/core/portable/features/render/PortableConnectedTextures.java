/*
 * The "Connected Textures" module. Joins the textures of neighbouring blocks of one kind, drawing
 * quads from the shared TerrainQuadAccess with sprites from CtmAtlasAccess.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.CtmAtlasAccess;
import neutron.spi.port.TerrainQuadAccess;

public final class PortableConnectedTextures implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Connected Textures",
                    TerrainQuadAccess.class, CtmAtlasAccess.class);
    private final TerrainQuadAccess terrain;
    private final CtmAtlasAccess atlas;

    public PortableConnectedTextures(TerrainQuadAccess terrain, CtmAtlasAccess atlas) {
        this.terrain = terrain;
        this.atlas = atlas;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        terrain.setConnection(this::tile);
    }

    @Override
    public void disable() {
        terrain.setConnection(null);
    }

    /** Picks the tile for the neighbour bits when the atlas holds the block's full set of 16. */
    private int tile(String block, int neighbours) {
        return atlas.tiles(block) >= 16 ? neighbours & 15 : -1;
    }
}
