/*
 * The "Chunk Borders" module. Draws the borders of the chunks around the player, read through the
 * shared DebugWorldAccess and drawn through the shared WorldOverlay, while the game is in a world.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.GameState;
import neutron.spi.port.DebugWorldAccess;
import neutron.spi.port.WorldOverlay;

public final class ChunkBorders extends OverlayModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Chunk Borders", DebugWorldAccess.class,
                    WorldOverlay.class);
    private final GameState game;
    private final DebugWorldAccess world;

    public ChunkBorders(GameState game, DebugWorldAccess world, WorldOverlay overlay) {
        super(DESCRIPTOR, overlay);
        this.game = game;
        this.world = world;
    }

    /**
     * Draws upright lines at the corners of the player's chunk, yellow, and of the chunks around it,
     * red, reaching 64 blocks above and below the player.
     */
    @Override
    void draw(WorldOverlay.Lines lines) {
        if (!game.isInWorld()) return;
        int[] player = world.playerBlock();
        int chunkX = Math.floorDiv(player[0], 16) * 16, chunkZ = Math.floorDiv(player[2], 16) * 16;
        for (int x = chunkX - 16; x <= chunkX + 32; x += 16) {
            for (int z = chunkZ - 16; z <= chunkZ + 32; z += 16) {
                boolean own = (x == chunkX || x == chunkX + 16) && (z == chunkZ || z == chunkZ + 16);
                lines.line(x, player[1] - 64, z, x, player[1] + 64, z, own ? 0xFFFFFF00 : 0xFFFF0000);
            }
        }
    }
}
