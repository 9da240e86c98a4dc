/*
 * Draws the outline and fill of the block the player is looking at.
 */
package neutron.spi.port;

public interface BlockSelectionAccess {
}
