/*
 * The "Font" module: draws the interface text in the chosen "Font Family" through the renderer.
 */
package neutron.core.portable.features;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.RenderBackend;

public final class PortableFont implements PortableModule {
    public PortableFont(RenderBackend render) {
        // not yet: hud
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return PortableModuleDescriptor.forModule("Font");
    }
}
