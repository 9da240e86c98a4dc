/*
 * The "Texture Animations" module. Stops the animated sprites of the block atlas through
 * AtlasAnimationAccess, and those of items through ItemAnimationAccess when the game has it, to save
 * frame time.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.AtlasAnimationAccess;
import neutron.spi.port.ItemAnimationAccess;

public final class AtlasAnimations implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Texture Animations", AtlasAnimationAccess.class);
    private final AtlasAnimationAccess atlas;
    /**
     * Optional, so it may be null.
     */
    private final ItemAnimationAccess items;

    public AtlasAnimations(AtlasAnimationAccess atlas, ItemAnimationAccess items) {
        this.atlas = atlas;
        this.items = items;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        atlas.setAnimated(false);
        if (items != null) items.setAnimated(false);
    }

    @Override
    public void disable() {
        atlas.setAnimated(null);
        if (items != null) items.setAnimated(null);
    }
}
