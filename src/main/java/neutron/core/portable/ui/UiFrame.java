/*
 * Wraps a Canvas together with the logical frame size, so shared components can lay themselves out
 * against bounds. Its helpers pair every pushTransform or pushClip with its pop in a finally
 * block. draw and scaled create the UiFrame for a single paint callback. The text helpers pass the
 * font's face and size to the canvas and work out centring offsets from measured widths and line
 * heights.
 */
package neutron.core.portable.ui;

import java.util.Objects;
import java.util.function.Consumer;

import neutron.core.ui.hud.HudText;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.RenderBackend;

/** One draw pass over a canvas with the frame's size. */
public final class UiFrame {
    /** The canvas every shared component draws into. */
    public final Canvas canvas;
    /** The frame's bounds in renderer pixels. */
    public final PixelRect bounds;

    public UiFrame(Frame frame, Canvas canvas) {
        this(canvas, frame.pixelWidth(), frame.pixelHeight());
    }

    public UiFrame(Canvas canvas, int width, int height) {
        this.canvas = Objects.requireNonNull(canvas, "canvas");
        this.bounds = new PixelRect(0, 0, width, height);
    }

    public static void draw(RenderBackend renderer, Frame frame, Consumer<UiFrame> paint) {
        // end runs in finally, so the canvas is closed even when paint throws.
        Canvas canvas = renderer.begin(frame);
        try {
            paint.accept(new UiFrame(frame, canvas));
        } finally {
            renderer.end(canvas);
        }
    }

    public static void scaled(Canvas canvas, int width, int height, float scale, Consumer<UiFrame> paint) {
        // At scale 1 no transform is pushed; otherwise bounds shrink to logical units, so 1920 ×
        // 1080 at 1.5 gives 1280 × 720, truncated by the int cast.
        if (scale == 1) {
            paint.accept(new UiFrame(canvas, width, height));
            return;
        }
        canvas.pushTransform(0, 0, scale, scale, 0);
        try {
            paint.accept(new UiFrame(canvas, (int) (width / scale), (int) (height / scale)));
        } finally {
            canvas.popTransform();
        }
    }

    public void clipped(PixelRect rect, Runnable paint) {
        canvas.pushClip(rect.x, rect.y, rect.width, rect.height);
        try {
            paint.run();
        } finally {
            canvas.popClip();
        }
    }

    public void transformed(float dx, float dy, float sx, float sy, float degrees, Runnable paint) {
        canvas.pushTransform(dx, dy, sx, sy, degrees);
        try {
            paint.run();
        } finally {
            canvas.popTransform();
        }
    }

    /** Draws a rounded tile with a one-pixel border. */
    public void tile(PixelRect rect, UiTheme theme) {
        canvas.rounded(rect.x, rect.y, rect.width, rect.height, theme.tileRadius, theme.tile);
        canvas.ring(rect.x, rect.y, rect.width, rect.height, theme.tileRadius, 1, theme.border);
    }

    /** Draws text from its top-left corner. */
    public void text(UiFont font, String value, float x, float y, int argb) {
        // The same colour goes to both colour arguments of Canvas.text.
        canvas.text(font.face, font.size, value, x, y, argb, argb);
    }

    public void textCenteredY(UiFont font, String value, float x, float centerY, int argb) {
        canvas.centeredTextY(font.face, font.size, value, x, centerY, argb);
    }

    /** Centres text inside a rectangle. */
    public void centeredText(UiFont font, String value, PixelRect rect, int argb) {
        float width = canvas.textWidth(font.face, font.size, value);
        float height = canvas.lineHeight(font.face, font.size);
        // Centres the whole line box by line height: a 100 × 30 rect with 40 px of text and a 14
        // px line puts the text at x + 30, y + 8.
        text(font, value, rect.x + (rect.width - width) / 2F,
            rect.y + (rect.height - height) / 2F, argb);
    }

    /** Centres a single text line on the rectangle's middle. */
    public void centeredLabel(UiFont font, String value, PixelRect rect, int argb) {
        float width = canvas.textWidth(font.face, font.size, value);
        // Unlike centeredText, vertical placement is left to the canvas, through centeredTextY at
        // the rectangle's midline.
        textCenteredY(font, value, rect.x + (rect.width - width) / 2F,
            rect.y + rect.height / 2F, argb);
    }

    /** Shortens text with an ellipsis to fit the given width in this font. */
    public String ellipsis(UiFont font, String value, float maxWidth) {
        return ellipsis(canvas, font.face, font.size, value, maxWidth);
    }

    public static String ellipsis(Canvas canvas, String face, float size, String value, float maxWidth) {
        // HudText does the shortening; the lambda measures each candidate run in this face and
        // size.
        return HudText.ellipsis(value, run -> canvas.textWidth(face, size, run), maxWidth);
    }
}
