/*
 * The "Raw Input" module. Turns the camera from raw, unaccelerated mouse input through
 * RawInputAccess.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.RawInputAccess;

/**
 * Stateless: raw input is on only while enabled, with enable and disable each making one call on
 * RawInputAccess.
 */
public final class RawInput implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Raw Input", RawInputAccess.class);
    private final RawInputAccess input;

    public RawInput(RawInputAccess input) {
        this.input = input;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        // setRaw also accepts null from disable, so its parameter is a reference type and this
        // true is boxed.
        input.setRaw(true);
    }

    @Override
    public void disable() {
        input.setRaw(null);
    }
}
