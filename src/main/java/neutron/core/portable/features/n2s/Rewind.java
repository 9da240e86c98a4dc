/*
 * The "Rewind" module. It works through the adapter's RewindAccess, which is null when the adapter
 * offers none.
 */
package neutron.core.portable.features.n2s;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.replay.rewind.RewindAccess;
import neutron.spi.GameState;

public final class Rewind implements PortableModule {
    public Rewind(GameState game, RewindAccess access, String releaseId) {
        // not yet: modules
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return PortableModuleDescriptor.forModule("Rewind");
    }
}
