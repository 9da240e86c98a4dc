/*
 * Controls the animation of animated textures in the block atlas: core sets whether they animate,
 * and null gives the choice back to the game.
 */
package neutron.spi.port;

public interface AtlasAnimationAccess {
    void setAnimated(Boolean animated);
}
