/*
 * The "Overlay Mod" module. Changes the full-screen overlays, such as fire and water, through
 * ScreenOverlayAccess.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.ScreenOverlayAccess;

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
        // not yet: features
    }

    @Override
    public void disable() {
        // not yet: features
    }
}
