/*
 * Base of the modules that draw lines into the world through the shared WorldOverlay: enabling
 * installs the module's layer under its name, and disabling removes it.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.WorldOverlay;

abstract class OverlayModule implements PortableModule {
    private final PortableModuleDescriptor descriptor;
    private final WorldOverlay overlay;

    OverlayModule(PortableModuleDescriptor descriptor, WorldOverlay overlay) {
        this.descriptor = descriptor;
        this.overlay = overlay;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return descriptor;
    }

    @Override
    public void enable() {
        overlay.setLayer(descriptor.name(), this::draw);
    }

    @Override
    public void disable() {
        overlay.setLayer(descriptor.name(), null);
    }

    abstract void draw(WorldOverlay.Lines lines);
}
