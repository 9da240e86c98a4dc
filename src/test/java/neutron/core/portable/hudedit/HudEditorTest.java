/*
 * The HUD editor's rules: its key refuses the menu key, Esc clears it, and a part dragged off the
 * frame stays inside it, while a malformed stored position falls back to the default.
 */
package neutron.core.portable.hudedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.Test;

import neutron.core.portable.ui.PixelRect;
import neutron.spi.Frame;
import neutron.spi.InputBackend;

/**
 * Builds one HudEditor over an input backend that reports no key held and registers nothing. The
 * editor key lives in a one-element array that the editor reads and writes through the supplier
 * and consumer it is given. FRAME puts a 400 by 300 GUI over 800 by 600 pixels.
 */
class HudEditorTest {
    static final Frame FRAME = new Frame() {
        @Override public int pixelWidth() { return 800; }
        @Override public int pixelHeight() { return 600; }
        @Override public int guiWidth() { return 400; }
        @Override public int guiHeight() { return 300; }
    };

    final int[] editorKey = {0};
    final HudEditor editor = new HudEditor(new InputBackend() {
        @Override public boolean down(int key) { return false; }
        @Override public AutoCloseable register(String label, int key, IntSupplier current, IntConsumer rebound,
                Runnable pressed) { return () -> {}; }
    }, () -> {}, () -> editorKey[0], key -> editorKey[0] = key);

    @Test
    void editorKeyRefusesTheMenuKeyAndEscClearsIt() {
        // A key equal to the menu key (both 54) is refused, leaving the key at 0.
        editor.captureKey(54, 54, false);
        assertEquals(0, editorKey[0]);
        editor.captureKey(60, 54, false);
        assertEquals(60, editorKey[0]);
        // Key code 1 resets the stored key to 0.
        editor.captureKey(1, 54, false);
        assertEquals(0, editorKey[0]);
    }

    @Test
    void draggedPartsStayInTheFrameAndBadPositionsFallBack() {
        // A text where a number belongs makes this stored position malformed.
        Map<String, Object> settings = new HashMap<>(Map.of("Ping Position", List.of("left", 2)));
        HudPlacement ping = new HudPlacement("Ping", 1, 0);
        ping.bindModuleVisibility(() -> true, visible -> {});
        ping.configure(settings);
        PixelRect at = ping.place(FRAME, 100, 20);
        // The fallback puts the 100-wide part flush right: 800 - 100 = 700.
        assertEquals(700, at.x);
        // The drag layer is rendered first, so the editor knows which parts are shown and where.
        editor.renderDragLayer(null, FRAME, List.of(ping), 750, 10, false, false, 1);
        assertTrue(editor.dragPointer(750, 10, 0, true));
        // Releasing far outside the frame clamps the stored position to the corner (0.0, 1.0).
        assertTrue(editor.dragPointer(-300, 900, 0, false));
        assertEquals(List.of(0.0, 1.0), settings.get("Ping Position"));
        // The clamped part sits on the bottom edge: 600 - 20 = 580.
        assertEquals(580, ping.place(FRAME, 100, 20).y);
    }
}
