/*
 * Reads mouse movement raw, without the system's pointer acceleration, while set to true; null
 * gives back the game's own input.
 */
package neutron.spi.port;

public interface RawInputAccess {
    void setRaw(Boolean raw);
}
