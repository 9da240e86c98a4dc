/*
 * The "Zoom" module. While enabled it is the camera's zoom Policy in CameraZoomAccess, and it reads
 * its key from the adapter's InputBackend.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.InputBackend;
import neutron.spi.port.CameraZoomAccess;

public final class Zoom implements PortableModule, CameraZoomAccess.Policy {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Zoom", CameraZoomAccess.class);
    private final CameraZoomAccess camera;
    private final InputBackend input;

    public Zoom(CameraZoomAccess camera, InputBackend input) {
        this.camera = camera;
        this.input = input;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        camera.setPolicy(this);
    }

    @Override
    public void disable() {
        camera.setPolicy(null);
    }

    @Override
    public double worldDegrees(double rawDegrees, long nowMillis, long previousDeltaMillis) {
        return rawDegrees; // not yet: features
    }

    @Override
    public double sensitivity(double apiScale) {
        return apiScale; // not yet: features
    }

    @Override
    public boolean consumeVertical(double delta) {
        return false; // not yet: features
    }

    @Override
    public void reset() {
        // not yet: features
    }
}
