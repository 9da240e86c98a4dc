/*
 * Hooks how the game joins servers, for the settings the Server Connections module offers: core
 * installs a Reconnect, and null leaves a lost connection to the game.
 */
package neutron.spi.port;

public interface ServerConnections {
    interface Reconnect {
        /** The wait before the given attempt (1 for the first), or -1 to give up. */
        long delayMillis(int attempt);
    }

    void setReconnect(Reconnect reconnect);
}
