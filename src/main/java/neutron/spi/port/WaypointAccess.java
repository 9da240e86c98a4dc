/*
 * The world and position the "Waypoints" module places waypoints at, and the key that tells one
 * world from another.
 */
package neutron.spi.port;

public interface WaypointAccess {
    /** The world the local player is in; null outside a world. */
    Object world();

    /** A name for the world that stays the same across visits, such as server and dimension. */
    String worldKey(Object world);

    /** The local player's block x, y and z. */
    int[] position();
}
