/*
 * Read-only facts about the running game that the core checks before handling input and drawing.
 */
package neutron.spi;

/**
 * The game's current state.
 */
public interface GameState {
    /** True while any game screen is shown, the session's own screens included. */
    boolean isScreenOpen();

    /** True while a world is loaded, so HUDs and world overlays apply. */
    boolean isInWorld();

    /** The latency to the server in milliseconds, as the game last measured it. */
    int ping();
}
