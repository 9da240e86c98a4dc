/*
 * The "Radio" module; it is given the game's class loader.
 */
package neutron.core.portable.features.s2z;

import java.util.function.Supplier;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.VersionAdapter;

public final class PortableRadio implements PortableModule {
    public PortableRadio(VersionAdapter adapter, Supplier<ClassLoader> gameLoader) {
        // not yet: modules
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return PortableModuleDescriptor.forModule("Radio");
    }
}
