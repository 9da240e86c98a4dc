/*
 * Reads world facts for debug overlays, such as chunk bounds and light levels.
 */
package neutron.spi.port;

public interface DebugWorldAccess {
    /** The block position of the player's feet as x, y, z. */
    int[] playerBlock();
    boolean solid(int x, int y, int z);
    /** The block light level, 0 to 15, of the air at the position. */
    int light(int x, int y, int z);
}
