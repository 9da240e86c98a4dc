/*
 * Scales how large mobs are drawn.
 */
package neutron.spi.port;

public interface MobSizeAccess {
}
