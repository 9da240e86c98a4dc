/*
 * The game's own bitmap font. Widths are in unscaled game units and text may hold the game's
 * section-sign formatting codes; draw paints at the origin of the native draw context it is given.
 */
package neutron.spi;

public interface GameText {
    /**
     * The factor from a layout size to the game's glyph grid, whose line is 9 units: size 18 gives
     * 2.
     */
    static float scale(float size) {
        return size / 9F;
    }

    float width(String text);

    void draw(Object graphics, String text, int argb, boolean shadow);
}
