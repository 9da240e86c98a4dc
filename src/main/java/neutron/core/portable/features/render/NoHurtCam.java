/*
 * The "No Hurt Cam" module. Removes the camera shake on taking damage through DamageTiltAccess.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.DamageTiltAccess;

/**
 * Holds no state of its own; enable and disable each make one call on DamageTiltAccess.
 */
public final class NoHurtCam implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("No Hurt Cam", DamageTiltAccess.class);
    private final DamageTiltAccess tilt;

    public NoHurtCam(DamageTiltAccess tilt) {
        this.tilt = tilt;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        // A float tilt of zero, not null; null is the value disable passes.
        tilt.setTilt(0F);
    }

    @Override
    public void disable() {
        // Null in place of a tilt value, the same form each module here uses to switch off.
        tilt.setTilt(null);
    }
}
