/*
 * Hooks the quads of terrain blocks as they are built; one instance serves better grass and
 * snow, connected textures and natural textures.
 */
package neutron.spi.port;

public interface TerrainQuadAccess {
}
