/*
 * Reads world facts for debug overlays, such as chunk bounds and light levels.
 */
package neutron.spi.port;

public interface DebugWorldAccess {
}
