/*
 * Test host for the click GUI: a screen factory with a clipboard, a renderer whose canvas records
 * every text and switch it draws in host pixels, and helpers that press what was drawn.
 */
package neutron.core.portable.menu;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import neutron.core.portable.hudedit.HudEditor;
import neutron.core.portable.hudedit.HudPlacement;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.port.TextClipboard;

/**
 * Serves as the screen factory, clipboard, render backend and frame (960 by 540 pixels over a 480
 * by 270 GUI) for one PortableClickGui, and opens it on construction. draw() clears drawn and
 * renders a frame through Recorder, which maps each text and switch into host pixels. Each input
 * helper sends a press and a release, then redraws, so drawn always shows the latest frame. find
 * and after then locate what to click next.
 */
class ClickGuiHarness implements ScreenFactory, TextClipboard, RenderBackend, Frame {
    static final ScreenKind GUI = ScreenKind.CLICK_GUI;

    /** A drawn text, or a switch track when text is null, in host pixels. */
    record Drawn(String text, float x, float y, float width, float height) {
        /**
         * The centre of a drawn item is the point the click helpers press.
         */
        float cx() { return x + width / 2; }
        float cy() { return y + height / 2; }
    }

    final List<Drawn> drawn = new ArrayList<>();
    final PortableClickGui gui;
    ScreenKind current;
    String clipboard = "", family;
    Supplier<Runnable> multiplayer;
    /**
     * Counts how often the GUI invokes the save callback passed in the constructor.
     */
    int saves;

    ClickGuiHarness(List<? extends MenuModule> modules, HudEditor editor, Supplier<List<HudPlacement>> placements) {
        // The last argument answers false for any key code.
        gui = new PortableClickGui(this, this, () -> modules, editor, placements, null, null, () -> saves++, key -> false);
        gui.open();
    }

    void draw() {
        drawn.clear();
        // Clearing first means find and after see only this frame's drawing.
        gui.screen(GUI, this, -1, -1);
    }

    Drawn find(String text) {
        // Searching from the end returns the copy of a text that was drawn last.
        for (int i = drawn.size() - 1; i >= 0; i--) if (text.equals(drawn.get(i).text)) return drawn.get(i);
        return null;
    }

    boolean shows(String text) {
        return find(text) != null;
    }

    /** The first text, or switch when text is null, drawn after the first drawing of anchor. */
    Drawn after(String anchor, String text) {
        int start = 0;
        while (start < drawn.size() && !anchor.equals(drawn.get(start).text)) start++;
        for (int i = start + 1; i < drawn.size(); i++) {
            // Objects.equals lets a null text match a switch track.
            if (java.util.Objects.equals(text, drawn.get(i).text)) return drawn.get(i);
        }
        return null;
    }

    void click(Drawn target, int button) {
        // A missing target fails the test here instead of throwing inside the click.
        assertNotNull(target);
        press(target.cx(), target.cy(), button);
    }

    void click(String text, int button) {
        Drawn target = find(text);
        assertNotNull(target, text);
        press(target.cx(), target.cy(), button);
    }

    void press(float x, float y, int button) {
        // A press and a release at the same point, then a redraw.
        gui.pointer(GUI, x, y, button, true);
        gui.pointer(GUI, x, y, button, false);
        draw();
    }

    void key(int key, int modifiers) {
        // The repeat flag is false for both, so the GUI treats this as a fresh keystroke.
        gui.key(GUI, key, true, false, modifiers);
        gui.key(GUI, key, false, false, modifiers);
        draw();
    }

    void type(String text) {
        // One text event per code point, so characters outside the basic plane arrive whole.
        text.codePoints().forEach(cp -> gui.text(GUI, cp));
        draw();
    }

    @Override public boolean supports(ScreenKind kind) { return kind == GUI; }
    @Override public void open(ScreenKind kind) { current = kind; }
    @Override public boolean isCurrent(ScreenKind kind) { return current == kind; }
    @Override public void updateMultiplayerButton(Supplier<Runnable> settings) { multiplayer = settings; }

    @Override
    public void closeIfCurrent(ScreenKind kind) {
        // Only a close of the current screen reaches the GUI's closed handler.
        if (current != kind) return;
        current = null;
        gui.closed(kind);
    }

    @Override public void writeText(String text) { clipboard = text; }
    @Override public String readText() { return clipboard; }

    @Override public Canvas begin(Frame frame) { return new Recorder(); }
    @Override public void end(Canvas canvas) {}
    @Override public void textFamily(String family) { this.family = family; }
    @Override public void invalidateResources() {}

    @Override public int pixelWidth() { return 960; }
    @Override public int pixelHeight() { return 540; }
    @Override public int guiWidth() { return 480; }
    @Override public int guiHeight() { return 270; }

    /** Keeps translate and scale; text is measured at half its size per character. */
    private final class Recorder implements Canvas {
        /**
         * Each entry is {translateX, translateY, scaleX, scaleY}, starting from the identity.
         */
        private final List<float[]> stack = new ArrayList<>(List.of(new float[] {0, 0, 1, 1}));

        private float[] top() { return stack.get(stack.size() - 1); }

        @Override public void pushTransform(float tx, float ty, float sx, float sy, float rotation) {
            float[] t = top();
            // Composes with the parent: on top of {10, 20, 2, 2}, pushing (5, 5, 0.5, 0.5) gives
            // {20, 30, 1, 1}. Rotation is ignored.
            stack.add(new float[] {t[0] + tx * t[2], t[1] + ty * t[3], t[2] * sx, t[3] * sy});
        }
        @Override public void popTransform() { stack.remove(stack.size() - 1); }
        @Override public void pushClip(float x, float y, float w, float h) {}
        @Override public void popClip() {}
        @Override public void rect(float x, float y, float w, float h, int argb) {}
        @Override public void rounded(float x, float y, float w, float h, float r, int argb) {
            // Only rounded rectangles of exactly the switch size are recorded, as text-less
            // switches.
            if (w == ModuleGrid.SWITCH_W && h == ModuleGrid.SWITCH_H) record(null, x, y, w, h);
        }
        @Override public void ring(float x, float y, float w, float h, float gap, float stroke, int argb) {}
        @Override public void shadow(float x, float y, float w, float h, float radius, float blur) {}
        @Override public void hueStrip(float x, float y, float w, float h, int argb) {}
        /**
         * Half the size per character: "Zoom" at size 8 measures 16.
         */
        @Override public float textWidth(String family, float size, String value) { return value.length() * size / 2; }
        @Override public float lineHeight(String family, float size) { return size * 1.4f; }
        @Override public void text(String family, float size, String value, float x, float y, int color, int secondary) {
            record(value, x, y, textWidth(family, size, value), lineHeight(family, size));
        }
        @Override public void image(String identity, float x, float y, float w, float h, int tint) {}

        private void record(String text, float x, float y, float w, float h) {
            float[] t = top();
            // Maps into host pixels: with top {20, 30, 2, 2}, text at (5, 5) sized 16 by 11.2 is
            // recorded at (30, 40), sized 32 by 22.4.
            drawn.add(new Drawn(text, t[0] + x * t[2], t[1] + y * t[3], w * t[2], h * t[3]));
        }
    }
}
