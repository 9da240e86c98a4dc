/*
 * One waypoint in a world, as the world renderer draws it: a name at a block position, in the
 * world that WaypointAccess.worldKey names.
 */
package neutron.core.features.waypoints;

public final class Waypoint {
    public final String name, world;
    public final int x, y, z;

    public Waypoint(String name, String world, int x, int y, int z) {
        this.name = name;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
