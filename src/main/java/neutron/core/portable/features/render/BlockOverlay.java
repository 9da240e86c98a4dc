/*
 * The "Block Overlay" module. Outlines the block under the cursor in white and fills it faintly
 * through BlockSelectionAccess.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.BlockSelectionAccess;

/**
 * Enabling hands the one shared Style to the selection access and disabling passes null in its
 * place, so the module holds no state beyond that access.
 */
public final class BlockOverlay implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Block Overlay", BlockSelectionAccess.class);
    private final BlockSelectionAccess selection;
    /**
     * Built once and reused by every enable; the second colour's alpha of 0x33 is 51 of 255, about
     * a fifth opaque, which makes the fill faint.
     */
    private static final BlockSelectionAccess.Style STYLE =
            new BlockSelectionAccess.Style(0xFFFFFFFF, 0x33FFFFFF, 2F);

    public BlockOverlay(BlockSelectionAccess selection) {
        this.selection = selection;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        selection.setStyle(STYLE);
    }

    @Override
    public void disable() {
        selection.setStyle(null);
    }
}
