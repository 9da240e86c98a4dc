/*
 * Gives the held item and arm the animations of older game releases.
 */
package neutron.spi.port;

public interface LegacyHandAccess {
}
