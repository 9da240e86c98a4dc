/*
 * Renders the outer skin layers of players as 3D pixels; invalidate drops the built layers after a
 * resource reload.
 */
package neutron.spi.port;

public interface SkinLayers {
    void invalidate();
}
