/*
 * The "Waypoints" module; the adapter's world renderer asks the session for the waypoints to draw.
 */
package neutron.core.portable.features.s2z;

import java.util.Collections;
import java.util.List;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;

public final class WaypointsModule implements PortableModule {
    @Override
    public PortableModuleDescriptor descriptor() {
        return PortableModuleDescriptor.forModule("Waypoints");
    }

    public List<Waypoint> visibleWaypoints(Object world) {
        return Collections.emptyList(); // not yet: modules
    }
}
