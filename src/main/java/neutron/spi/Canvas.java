/*
 * Declares the drawing surface used for UI rendering: transform and clip pushes, filled shapes,
 * shadows, text measurement and drawing, and images. Transforms and clips are pushed and popped in
 * pairs, so each push needs a matching pop. The default methods build on the abstract primitives:
 * shaded text is drawn twice, vertically centred text is positioned from lineHeight, and bitmaps
 * are drawn as rectangles.
 */
package neutron.spi;

import java.awt.image.BufferedImage;

public interface Canvas {
    default void flush() {}
    void pushTransform(float translateX, float translateY, float scaleX, float scaleY, float rotation);
    void popTransform();
    void pushClip(float x, float y, float width, float height);
    void popClip();
    void rect(float x, float y, float width, float height, int argb);
    void rounded(float x, float y, float width, float height, float radius, int argb);
    void ring(float x, float y, float width, float height, float radius, float stroke, int argb);
    void shadow(float x, float y, float width, float height, float blur, float alpha);
    void hueStrip(float x, float y, float width, float height, int opacity);
    default String textFamily() { return ""; }
    float textWidth(String family, float size, String value);
    float lineHeight(String family, float size);
    void text(String family, float size, String value, float x, float y, int color, int secondary);
    default void text(String family, float size, String value, float x, float y, int color, int secondary, int shade) {
        // The shade is drawn only when its alpha byte is non-zero, one unit down and right, before
        // the main text, so the main text lands on top of it.
        if ((shade >>> 24) != 0) text(family, size, value, x + 1, y + 1, shade, shade);
        text(family, size, value, x, y, color, secondary);
    }
    default void centeredTextY(String family, float size, String value, float x, float centerY, int color) {
        // For example, with lineHeight 10 and centerY 50, the text is drawn at y 45, so the line
        // straddles centerY.
        text(family, size, value, x, centerY - lineHeight(family, size) / 2F, color, color);
    }
    default void centeredNumberY(String family, float size, String value, float x, float centerY, int color) {
        centeredTextY(family, size, value, x, centerY, color);
    }
    default void centeredNumberY(String family, float size, String value, float x, float centerY, int color, int shade) {
        // Works like the shaded text overload, but goes through centeredNumberY so implementations
        // that override number drawing also draw the shade.
        if ((shade >>> 24) != 0) centeredNumberY(family, size, value, x + 1, centerY + 1, shade);
        centeredNumberY(family, size, value, x, centerY, color);
    }
    default void thumbnail(BufferedImage image, float x, float y, float width, float height) {
        // The scale factors map one source pixel to a cell in the target box, e.g. a 4-pixel-wide
        // image drawn 40 wide gives scaleX 10.
        float scaleX = width / image.getWidth();
        float scaleY = height / image.getHeight();
        for (int row = 0; row < image.getHeight(); row++) {
            for (int column = 0; column < image.getWidth();) {
                int color = image.getRGB(column, row);
                int end = column + 1;
                while (end < image.getWidth() && image.getRGB(end, row) == color) end++;
                // Runs of equal colours in a row become one rect, e.g. pixels A A B give widths 20
                // and 10 at scaleX 10; fully transparent runs are skipped.
                if ((color >>> 24) != 0) rect(x + column * scaleX, y + row * scaleY, (end - column) * scaleX, scaleY, color);
                column = end;
            }
        }
    }
    /**
     * The default draws the frame once as a thumbnail and returns a no-op callback.
     */
    default Runnable videoFrame(BufferedImage image, float x, float y, float width, float height) {
        thumbnail(image, x, y, width, height);
        return () -> {};
    }
    void image(String asset, float x, float y, float width, float height, int tint);
}
