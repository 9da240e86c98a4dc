/*
 * The "Overlay Mod" module. Hides the fire and pumpkin full-screen overlays through
 * ScreenOverlayAccess.
 */
package neutron.core.portable.features.render;

import java.util.EnumSet;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.ScreenOverlayAccess;

/**
 * Hides the same two overlays on every enable; no setting chooses which ones.
 */
public final class ScreenOverlays implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Overlay Mod", ScreenOverlayAccess.class);
    private final ScreenOverlayAccess overlays;

    public ScreenOverlays(ScreenOverlayAccess overlays) {
        this.overlays = overlays;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        // A new EnumSet is built on each enable holding exactly FIRE and PUMPKIN; any other
        // Overlay constant is left out of it.
        overlays.setHidden(EnumSet.of(ScreenOverlayAccess.Overlay.FIRE, ScreenOverlayAccess.Overlay.PUMPKIN));
    }

    @Override
    public void disable() {
        // Null rather than an empty set is what disable hands over, as with each module shown
        // here.
        overlays.setHidden(null);
    }
}
