/*
 * Renders the local player model for the wardrobe screen, wearing the chosen cosmetics and turned
 * to a yaw.
 */
package neutron.spi.port;

public interface WardrobePreview {
}
