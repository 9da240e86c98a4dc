/*
 * The "Custom Crosshair" module. While enabled it installs its own reticle Renderer in
 * ReticleAccess; a draw that returns false leaves the vanilla crosshair in place.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.ReticleAccess;

public final class Crosshair implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Custom Crosshair", ReticleAccess.class);
    private final ReticleAccess reticle;

    public Crosshair(ReticleAccess reticle) {
        this.reticle = reticle;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        reticle.setRenderer(this::draw);
    }

    @Override
    public void disable() {
        reticle.setRenderer(null);
    }

    private boolean draw(Canvas canvas, Frame frame, boolean tinted, boolean attackIndicator) {
        return false; // not yet: features
    }
}
