/*
 * Replaces the colours of grass, foliage, water and the sky.
 */
package neutron.spi.port;

public interface WorldColorAccess {
}
