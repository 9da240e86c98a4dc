/*
 * A screen owned by the session: the click-GUI view, the Senden panel, the emote wheel or a replay
 * screen. PortableSession routes host input, drawing and close events to it by ScreenKind, and
 * hands it the gui section of the stored document, the menu key, the accent and HUD-editor
 * requests. Everything but draw has a do-nothing default, so a screen overrides only what it uses.
 */
package neutron.core.portable.session;

import java.util.Map;

import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.ScreenKind;

public interface SessionScreen {
    void draw(ScreenKind kind, Canvas canvas, Frame frame, float mouseX, float mouseY);

    default void key(ScreenKind kind, int key, boolean pressed, boolean repeat) {
    }

    /**
     * The session calls this form; the default drops the modifiers and forwards to the
     * four-argument form.
     */
    default void key(ScreenKind kind, int key, boolean pressed, boolean repeat, int modifiers) {
        key(kind, key, pressed, repeat);
    }

    default void pointer(ScreenKind kind, float x, float y, int button, boolean pressed) {
    }

    default void text(ScreenKind kind, int codePoint) {
    }

    default void scroll(ScreenKind kind, float x, float y, double amount) {
    }

    default void closed(ScreenKind kind) {
    }

    /** Reads the screen's own state from the document's gui section at start and on restores. */
    default void loadGui(Map<String, Object> gui) {
    }

    /** Writes the screen's own state into the gui section of every snapshot. */
    default void saveGui(Map<String, Object> gui) {
    }

    default void menuKeyChanged(int key) {
    }

    default void accentChanged(int accent, int onAccent) {
    }

    /** True while the HUD editor is open. */
    default boolean editingHud() {
        return false;
    }

    default void editHud() {
    }

    /** Called once when the session closes. */
    default void release() {
    }

    default void resourcesReloaded() {
    }
}
