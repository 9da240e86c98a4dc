/*
 * The "Hitboxes" module. Draws entity hitboxes from EntityBoxesAccess into the world through the
 * shared WorldOverlay.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.EntityBoxesAccess;
import neutron.spi.port.WorldOverlay;

public final class Hitboxes implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Hitboxes", EntityBoxesAccess.class,
                    WorldOverlay.class);
    private final EntityBoxesAccess boxes;
    private final WorldOverlay overlay;

    public Hitboxes(EntityBoxesAccess boxes, WorldOverlay overlay) {
        this.boxes = boxes;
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
