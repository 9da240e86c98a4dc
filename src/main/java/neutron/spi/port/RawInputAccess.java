/*
 * Reads mouse movement raw, without the system's pointer acceleration.
 */
package neutron.spi.port;

public interface RawInputAccess {
}
