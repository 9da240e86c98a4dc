/*
 * Controls the camera tilt when the player takes damage.
 */
package neutron.spi.port;

public interface DamageTiltAccess {
}
