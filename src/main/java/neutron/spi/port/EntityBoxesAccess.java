/*
 * Draws entity hitboxes.
 */
package neutron.spi.port;

public interface EntityBoxesAccess {
}
