/*
 * Gives the held item and arm the animations of older game releases while set to true; null gives
 * back the game's own.
 */
package neutron.spi.port;

public interface LegacyHandAccess {
    void setLegacy(Boolean legacy);
}
