/*
 * Sends chat commands as the local player.
 */
package neutron.spi.port;

public interface GameCommands {
    /** The command without its leading slash. */
    void send(String command);
}
