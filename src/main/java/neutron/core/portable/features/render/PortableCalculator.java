/*
 * The "Text Field Calculator" module. Works out arithmetic typed into text fields through
 * TextFieldCalculator.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.TextFieldCalculator;

public final class PortableCalculator implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Text Field Calculator", TextFieldCalculator.class);
    private final TextFieldCalculator calculator;

    public PortableCalculator(TextFieldCalculator calculator) {
        this.calculator = calculator;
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
