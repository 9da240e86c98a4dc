/*
 * One waypoint in a world, as the world renderer draws it.
 */
package neutron.core.features.waypoints;

public final class Waypoint {
    // not yet: modules
}
