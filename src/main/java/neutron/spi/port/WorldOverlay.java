/*
 * Draws lines and boxes into the world; shared by the hitbox, chunk-border and light overlays.
 */
package neutron.spi.port;

public interface WorldOverlay {
}
