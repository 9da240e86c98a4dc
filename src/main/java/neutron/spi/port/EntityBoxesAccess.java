/*
 * Lists the hitboxes of the entities around the player.
 */
package neutron.spi.port;

import java.util.List;

public interface EntityBoxesAccess {
    /** Each box as minX, minY, minZ, maxX, maxY, maxZ in world coordinates. */
    List<double[]> boxes();
}
