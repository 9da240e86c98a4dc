/*
 * The "Light Overlay" module. Marks the blocks around the player by their light level, read through
 * the shared DebugWorldAccess and drawn through the shared WorldOverlay, while the game is in a
 * world.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.GameState;
import neutron.spi.port.DebugWorldAccess;
import neutron.spi.port.WorldOverlay;

public final class LightOverlay extends OverlayModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Light Overlay", DebugWorldAccess.class,
                    WorldOverlay.class);
    private static final int RADIUS = 8;
    private final GameState game;
    private final DebugWorldAccess world;

    public LightOverlay(GameState game, DebugWorldAccess world, WorldOverlay overlay) {
        super(DESCRIPTOR, overlay);
        this.game = game;
        this.world = world;
    }

    /**
     * Crosses out in red every solid block top near the player whose air above is unlit, where
     * mobs can spawn.
     */
    @Override
    void draw(WorldOverlay.Lines lines) {
        if (!game.isInWorld()) return;
        int[] player = world.playerBlock();
        for (int x = player[0] - RADIUS; x <= player[0] + RADIUS; x++) {
            for (int z = player[2] - RADIUS; z <= player[2] + RADIUS; z++) {
                for (int y = player[1] - RADIUS / 2; y <= player[1] + RADIUS / 2; y++) {
                    if (world.solid(x, y, z) || !world.solid(x, y - 1, z) || world.light(x, y, z) > 0) continue;
                    lines.line(x, y, z, x + 1, y, z + 1, 0xFFFF0000);
                    lines.line(x + 1, y, z, x, y, z + 1, 0xFFFF0000);
                }
            }
        }
    }
}
