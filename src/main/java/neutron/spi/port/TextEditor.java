/*
 * Tells the adapter whether the focused session screen is typing text, capturing a key binding or
 * editing the HUD layout, and where the text caret is in host pixels, for example to place an input
 * method window.
 */
package neutron.spi.port;

public interface TextEditor {
    enum Mode { NONE, TEXT, BIND_CAPTURE, HUD_LAYOUT }

    /** A caret box; callers read the fields directly. */
    final class Caret {
        public final float x, y, height;

        public Caret(float x, float y, float height) {
            this.x = x;
            this.y = y;
            this.height = height;
        }
    }

    Mode editorMode();
    /** Null when no text caret is shown. */
    Caret caret();
}
