/*
 * The "Block Overlay" module. Restyles the outline of the block under the cursor through
 * BlockSelectionAccess.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.BlockSelectionAccess;

public final class BlockOverlay implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Block Overlay", BlockSelectionAccess.class);
    private final BlockSelectionAccess selection;

    public BlockOverlay(BlockSelectionAccess selection) {
        this.selection = selection;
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
