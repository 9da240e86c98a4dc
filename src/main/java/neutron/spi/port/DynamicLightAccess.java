/*
 * Lights the world around held and dropped light sources.
 */
package neutron.spi.port;

public interface DynamicLightAccess {
}
