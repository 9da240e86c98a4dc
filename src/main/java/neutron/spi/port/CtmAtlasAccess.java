/*
 * Supplies the connected-texture tiles from the texture atlas.
 */
package neutron.spi.port;

public interface CtmAtlasAccess {
}
