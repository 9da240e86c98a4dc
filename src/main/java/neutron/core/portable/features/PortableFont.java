/*
 * The "Font" module: draws the interface text in the chosen "Font Family" through the renderer.
 * While it is off the renderer draws the bundled "Neutron" family.
 */
package neutron.core.portable.features;

import java.util.Map;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.render.SystemFonts;
import neutron.spi.RenderBackend;

public final class PortableFont implements PortableModule {
    private final RenderBackend render;
    private String family = SystemFonts.NEUTRON;
    private boolean active;

    public PortableFont(RenderBackend render) {
        this.render = render;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return PortableModuleDescriptor.forModule(SystemFonts.MODULE);
    }

    @Override
    public void configure(Map<String, Object> settings) {
        family = settings.get(SystemFonts.SETTING) instanceof String chosen ? chosen : SystemFonts.NEUTRON;
        if (active) render.textFamily(family);
    }

    @Override
    public void enable() {
        active = true;
        render.textFamily(family);
    }

    @Override
    public void disable() {
        active = false;
        render.textFamily(SystemFonts.NEUTRON);
    }
}
