/*
 * Supplies the connected-texture tiles from the texture atlas.
 */
package neutron.spi.port;

public interface CtmAtlasAccess {
    /** The number of connected-texture tiles the atlas holds for the block id, 0 for none. */
    int tiles(String block);
}
