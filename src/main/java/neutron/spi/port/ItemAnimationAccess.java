/*
 * Controls the animation of animated item textures.
 */
package neutron.spi.port;

public interface ItemAnimationAccess {
}
