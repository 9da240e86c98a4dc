/*
 * Renders the outer skin layers of players as 3D pixels of the given depth; null draws them flat.
 * invalidate drops the built layers after a resource reload.
 */
package neutron.spi.port;

public interface SkinLayers {
    void invalidate();
    void setDepth(Float pixels);
}
