/*
 * Stateless drawing helpers for menu buttons and text fields on a UiFrame canvas, colored from a
 * UiTheme. Callers pass the mouse position, which decides hover styling. The classic flag switches
 * between two palettes, and opacity fades every color. input draws the field frame and then calls
 * inputText, which clips, scrolls horizontally to keep the caret in view, and paints the
 * selection, caret and text or placeholder.
 */
package neutron.core.portable.menu;

import java.util.function.UnaryOperator;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/** Shared drawing helpers for menu controls. */
public final class MenuControls {
    private MenuControls() {}

    public static void action(UiFrame frame, UiTheme theme, boolean classic, String label,
            PixelRect rect, boolean active, float mx, float my) {
        boolean hovered = rect.contains(mx, my);
        // In classic mode, an idle button that is not hovered gets no fill, only its ring and
        // label.
        if (active || !classic || hovered) {
            // Fill is chosen in this order: active, then classic, then hovered, then the default.
            // A hovered classic button therefore still gets the faint classic fill.
            frame.canvas.rounded(rect.x, rect.y, rect.width, rect.height, 6f,
                    active ? Theme.alpha(theme.accent, .14f)
                        : classic ? 0x0AFFFFFF : hovered ? 0xFF202020 : 0xEE202B36);
        }
        frame.canvas.ring(rect.x, rect.y, rect.width, rect.height, 6f, 1f,
                active ? Theme.alpha(theme.accent, .55f) : 0x14FFFFFF);
        frame.centeredLabel(UiFont.LABEL, frame.ellipsis(UiFont.LABEL, label, rect.width - 10f),
                rect, active ? theme.accent : hovered ? 0xFFFFFFFF
                : classic ? 0xFFAAAAAA : 0xFFD2DBDF);
    }

    public static void fieldSurface(Canvas canvas, UiTheme theme, boolean classic,
            PixelRect b, boolean focused) {
        // Classic fields use the theme tile and border colors. In both modes a focused field gets
        // an accent ring.
        canvas.rounded(b.x, b.y, b.width, b.height, 6f,
                classic ? theme.tile : 0xEE202B36);
        canvas.ring(b.x, b.y, b.width, b.height, 6f, 1f,
                focused ? theme.accent : classic ? theme.border : 0x14FFFFFF);
    }

    public static void button(UiFrame frame, UiTheme theme, String value, PixelRect b,
            float mx, float my, boolean active, boolean choice, float opacity) {
        boolean hovered = b.contains(mx, my);
        Canvas canvas = frame.canvas;
        canvas.rounded(b.x, b.y, b.width, b.height, 6f,
                Theme.fade(active ? Theme.alpha(theme.accent, .20f)
                    : hovered ? 0xEE202B36 : 0xFF101010, opacity));
        canvas.ring(b.x, b.y, b.width, b.height, 6f, 1f,
                Theme.fade(active ? theme.accent : 0x14FFFFFF, opacity));
        // Choice buttons shift the label 3px right and reserve 20px on the right for the arrow.
        PixelRect label = choice ? new PixelRect(b.x + 3f, b.y,
                Math.max(0f, b.width - 20f), b.height) : b;
        frame.centeredText(UiFont.LABEL, frame.ellipsis(UiFont.LABEL, value, label.width - 8f),
                label, Theme.fade(active ? theme.accent : 0xFFFFFFFF, opacity));
        if (choice && b.width >= 24f) {
            float cx = b.x + b.width - 11f, cy = b.y + b.height / 2f - 1f;
            int arrow = Theme.fade(0xFFAAAAAA, opacity);
            for (int i = 0; i < 4; i++) canvas.rect(cx - 3f + i, cy + i, 7 - 2 * i, 1f, arrow);
        }
    }

    /** Draws a single-line text field and returns the caret it rendered, or null when not editing. */
    public static PixelRect input(UiFrame frame, UiTheme theme, PixelRect b, String text,
            String placeholder, TextBuffer editing, UnaryOperator<String> visible,
            boolean invalid, float opacity) {
        Canvas canvas = frame.canvas;
        // The border is faint when idle. While editing it is red for invalid input and
        // accent-colored otherwise.
        int border = editing == null ? 0x14FFFFFF : invalid ? 0xFFFF5555 : theme.accent;
        canvas.rounded(b.x, b.y, b.width, b.height, 6f, Theme.fade(0xFF101010, opacity));
        canvas.ring(b.x, b.y, b.width, b.height, 6f, 1f, Theme.fade(border, opacity));
        return inputText(frame, theme, b, text, placeholder, editing, visible, opacity);
    }

    public static PixelRect inputText(UiFrame frame, UiTheme theme, PixelRect b, String text,
            String placeholder, TextBuffer editing, UnaryOperator<String> visible, float opacity) {
        Canvas canvas = frame.canvas;
        int ink = Theme.fade(0xFFFFFFFF, opacity);
        // The 20px text line is centered vertically, with a 7px left inset.
        float x = b.x + 7f, y = b.y + (b.height - 20f) / 2f;
        // The clip is inset 7px horizontally and 3px vertically. popClip sits in finally so the
        // clip stack stays balanced even if drawing throws.
        canvas.pushClip(x, b.y + 3f, Math.max(0f, b.width - 14f), b.height - 6f);
        try {
            PixelRect caret = null;
            if (editing != null) {
                float caretX = advance(frame, editing, editing.caret(), visible);
                // Shifts the text left by however far the caret passes width minus 16. For
                // example, with width 200 and caretX 230 the shift is 46, which places the caret
                // at b.x + 191.
                x -= Math.max(0f, caretX - (b.width - 16f));
                // A selection highlight is drawn only when the selection is not empty.
                if (editing.start() != editing.end()) {
                    float from = advance(frame, editing, editing.start(), visible);
                    float to = advance(frame, editing, editing.end(), visible);
                    canvas.rect(x + from, y, to - from, 20f,
                            Theme.alpha(theme.accent, .35f));
                }
                caret = new PixelRect(x + caretX, y, 1f, 20f);
                canvas.rect(caret.x, caret.y, caret.width, caret.height, ink);
            }
            // While editing, the placeholder is offset 3px so the caret drawn at x does not cover
            // its first glyph.
            if (text.isEmpty()) {
                frame.text(UiFont.BODY, placeholder, x + (editing == null ? 0 : 3), y,
                        Theme.fade(0xFFAAAAAA, opacity));
            } else frame.text(UiFont.BODY, text, x, y, ink);
            return caret;
        } finally {
            canvas.popClip();
        }
    }

    /**
     * Measures the width of the text before index end after passing it through visible, so fields
     * that display a transformed string measure what is actually shown.
     */
    private static float advance(UiFrame frame, TextBuffer editing, int end,
            UnaryOperator<String> visible) {
        return frame.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size,
                visible.apply(editing.value().substring(0, end)));
    }
}
