/*
 * The "Hitboxes" module. Draws entity hitboxes from EntityBoxesAccess into the world through the
 * shared WorldOverlay.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.EntityBoxesAccess;
import neutron.spi.port.WorldOverlay;

public final class Hitboxes extends OverlayModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Hitboxes", EntityBoxesAccess.class,
                    WorldOverlay.class);
    private static final int COLOR = 0xFFFFFFFF;
    private final EntityBoxesAccess boxes;

    public Hitboxes(EntityBoxesAccess boxes, WorldOverlay overlay) {
        super(DESCRIPTOR, overlay);
        this.boxes = boxes;
    }

    /** Draws the twelve edges of every box, four along each axis. */
    @Override
    void draw(WorldOverlay.Lines lines) {
        for (double[] b : boxes.boxes()) {
            for (int i = 0; i < 4; i++) {
                boolean first = (i & 1) != 0, second = (i & 2) != 0;
                double x = first ? b[3] : b[0], y = first ? b[4] : b[1], z = second ? b[5] : b[2];
                lines.line(b[0], y, z, b[3], y, z, COLOR);
                lines.line(x, b[1], z, x, b[4], z, COLOR);
                lines.line(x, second ? b[4] : b[1], b[2], x, second ? b[4] : b[1], b[5], COLOR);
            }
        }
    }
}
