/*
 * The contract one game release implements for the core: its screens, renderer, input and game
 * state, plus optional feature ports looked up by interface class. The start hands the session to
 * the adapter through bind, and detach releases it with null.
 */
package neutron.spi;

import java.util.Optional;

/**
 * One game release as seen by the core.
 */
public interface VersionAdapter {
    ScreenFactory screens();

    RenderBackend render();

    InputBackend input();

    GameState game();

    /**
     * Returns the adapter's implementation of a port interface, or empty when this release has
     * none. Asking twice for one class gives the same instance.
     */
    <T> Optional<T> feature(Class<T> type);

    /**
     * Installs the sink that receives the game's events; the same object may also implement
     * ScreenKeyEvents, QuickplayKeyEvents and TextEditor. Null uninstalls it.
     */
    void bind(SessionEvents events);
}
