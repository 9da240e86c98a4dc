/*
 * Controls the camera tilt when the player takes damage: core sets a factor of the game's tilt
 * (0 removes it), and null gives back the game's own.
 */
package neutron.spi.port;

public interface DamageTiltAccess {
    void setTilt(Float factor);
}
