/*
 * Draws cosmetic meshes (CosmeticGeometry) on the players the game renders.
 */
package neutron.spi.port;

public interface PlayerWearables {
}
