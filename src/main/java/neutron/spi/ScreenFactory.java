/*
 * Lets core code query, open and close game screens by ScreenKind, and register for settings and
 * dropped-file callbacks. Callers should check supports before open.
 */
package neutron.spi;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Exposes game screen intent.
 */
public interface ScreenFactory {
    boolean supports(ScreenKind kind);

    void open(ScreenKind kind);

    default void updateMultiplayerButton(Supplier<Runnable> settings) {}

    /**
     * By default this behaves exactly like open, with no special handling of the screen currently
     * shown.
     */
    default void openFromCurrent(ScreenKind kind) {
        open(kind);
    }

    /** Receives filesystem paths dropped directly onto the game window. */
    default void onFilesDropped(Consumer<List<Path>> receiver) {}

    boolean isCurrent(ScreenKind kind);

    void closeIfCurrent(ScreenKind kind);
}
