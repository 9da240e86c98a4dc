/*
 * The "Light Overlay" module. Marks the blocks around the player by their light level, read through
 * the shared DebugWorldAccess and drawn through the shared WorldOverlay, while the game is in a
 * world.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.GameState;
import neutron.spi.port.DebugWorldAccess;
import neutron.spi.port.WorldOverlay;

public final class LightOverlay implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Light Overlay", DebugWorldAccess.class,
                    WorldOverlay.class);
    private final GameState game;
    private final DebugWorldAccess world;
    private final WorldOverlay overlay;

    public LightOverlay(GameState game, DebugWorldAccess world, WorldOverlay overlay) {
        this.game = game;
        this.world = world;
        this.overlay = overlay;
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
