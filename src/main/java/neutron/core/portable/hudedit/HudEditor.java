/*
 * The full-screen HUD layout editor. While it is open it draws the whole screen and receives every
 * pointer, scroll and key press; under an open menu it also draws a drag layer, so HUD parts
 * outside the menu window can be moved. It can capture a key for its own binding, and it saves the
 * layout through the persist callback.
 */
package neutron.core.portable.hudedit;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.InputBackend;

/** Moves and toggles HUD placements on screen. */
public final class HudEditor {
    public HudEditor(InputBackend input, Runnable persist, IntSupplier editorKey, IntConsumer setEditorKey) {
        // not yet: menu
    }

    public void render(Canvas canvas, Frame frame, List<HudPlacement> placements, float mouseX, float mouseY,
            float interfaceScale) {
        // not yet: menu
    }

    public void renderDragLayer(Canvas canvas, Frame frame, List<HudPlacement> placements, float mouseX,
            float mouseY, boolean pointerOutsideMenu, boolean classic, float scale) {
        // not yet: menu
    }

    public boolean dragging() {
        return false; // not yet: menu
    }

    /** True when the drag layer used the event. */
    public boolean dragPointer(float x, float y, int button, boolean down) {
        return false; // not yet: menu
    }

    public void pointer(float x, float y, int button, boolean down) {
        // not yet: menu
    }

    public void scroll(float x, float y, double lines) {
        // not yet: menu
    }

    public void key(int key) {
        // not yet: menu
    }

    public boolean capturingKey() {
        return false; // not yet: menu
    }

    public void captureKey(int key, int menuKey, boolean repeated) {
        // not yet: menu
    }

    public void close() {
        // not yet: menu
    }

    public void focus(HudPlacement placement) {
        // not yet: menu
    }
}
