/*
 * Controls the full-screen overlays the game draws, such as the fire and water overlays.
 */
package neutron.spi.port;

public interface ScreenOverlayAccess {
}
