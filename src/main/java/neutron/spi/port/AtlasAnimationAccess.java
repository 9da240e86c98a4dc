/*
 * Controls the animation of animated textures in the block atlas.
 */
package neutron.spi.port;

public interface AtlasAnimationAccess {
}
