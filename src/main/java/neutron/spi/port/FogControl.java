/*
 * Controls the world fog.
 */
package neutron.spi.port;

public interface FogControl {
}
