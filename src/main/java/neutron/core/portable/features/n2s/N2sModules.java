/*
 * Registers the portable modules "Neutron Badges" and "Quickplay", and installs the replay editor
 * as the session's replay screen.
 */
package neutron.core.portable.features.n2s;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;

public final class N2sModules {
    private N2sModules() {
    }

    public static void register(PortableSession session, VersionAdapter adapter) {
        // not yet: modules
    }
}
