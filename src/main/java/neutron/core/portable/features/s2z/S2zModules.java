/*
 * Registers the portable "Waypoints" module with the session.
 */
package neutron.core.portable.features.s2z;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;
import neutron.spi.port.WaypointAccess;

public final class S2zModules {
    private S2zModules() {
    }

    public static void register(PortableSession session, VersionAdapter adapter) {
        // The module receives null when the adapter offers no WaypointAccess feature.
        session.register(new WaypointsModule(adapter.feature(WaypointAccess.class).orElse(null)));
    }
}
