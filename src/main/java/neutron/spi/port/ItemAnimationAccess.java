/*
 * Controls the animation of animated item textures: core sets whether they animate, and null gives
 * the choice back to the game.
 */
package neutron.spi.port;

public interface ItemAnimationAccess {
    void setAnimated(Boolean animated);
}
