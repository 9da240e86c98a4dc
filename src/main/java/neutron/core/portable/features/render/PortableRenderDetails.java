/*
 * The "Render Details" module. Its settings are the RenderDetailsAccess controls, keyed by each
 * Control's setting label; a control the game does not support is hidden.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.RenderDetailsAccess;

public final class PortableRenderDetails implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Render Details", RenderDetailsAccess.class);
    private final RenderDetailsAccess details;

    public PortableRenderDetails(RenderDetailsAccess details) {
        this.details = details;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public boolean settingVisible(String key) {
        for (RenderDetailsAccess.Control control : RenderDetailsAccess.Control.values()) {
            if (control.setting.equals(key)) return details.supports(control);
        }
        return true;
    }
}
