/*
 * Hooks how the game joins servers, for the settings the Server Connections module offers.
 */
package neutron.spi.port;

public interface ServerConnections {
}
