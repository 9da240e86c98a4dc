/*
 * Shapes and measures text with one shared context, and turns a laid-out line into textured quads.
 * draw walks the line's glyph codes and groups them into sixteen-glyph pages of a raster-sized
 * font. For each page it asks the resources for a texture, which bake can build on demand, and
 * sends one batch per run of glyphs on the same page. Glyph pixel bounds are taken in raster
 * pixels and scaled back to layout pixels by the ratio of font size to raster size.
 */
package neutron.core.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

import neutron.core.ui.theme.Theme;

/**
 * Measures laid-out text and rasterizes its glyphs into atlas pages that are drawn as batches of
 * quads. Glyphs are baked white with anti-aliasing and fractional metrics, and the quads carry a
 * tint colour.
 */
public final class FontAtlas {
    /** Device-independent layout context with anti-aliasing and fractional metrics on. */
    static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    /** Glyphs per atlas page, laid out four by four. */
    private static final int GRID = 16;

    /**
     * A sixteen-glyph window of the font's own glyph ordering. Keying on the {@link Font} (not only
     * the face name) keeps differently sized or styled fonts from sharing a page.
     */
    private static final class Page {
        private final Font font;
        private final int firstGlyph;

        Page(Font font, int firstGlyph) {
            this.font = font;
            this.firstGlyph = firstGlyph;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Page)) {
                return false;
            }
            Page page = (Page) other;
            // Font equality includes size and style, so one face at two raster sizes gives two
            // pages; hashCode uses the same two fields to stay consistent with equals.
            return firstGlyph == page.firstGlyph && font.equals(page.font);
        }

        @Override
        public int hashCode() {
            return font.hashCode() * 31 + firstGlyph;
        }
    }

    private FontAtlas() {
    }

    /** Loads a bundled TrueType face from the classpath at {@code fonts/<name>.ttf}. */
    public static Font load(ClassLoader assets, String name)
            throws IOException, FontFormatException {
        String resource = "fonts/" + name + ".ttf";
        // try-with-resources closes the stream whether or not font creation succeeds; a missing
        // resource arrives as a null stream and is reported as an IOException.
        try (InputStream in = assets.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("Missing resource " + resource);
            }
            return Font.createFont(Font.TRUETYPE_FONT, in);
        }
    }

    /** Reference strings whose ink is measured for vertical centering. */
    public enum InkSample {
        /** Capitals, x-height letters and descenders. */
        LABEL("HXxgy"),
        /** The Neutron wordmark. */
        WORDMARK("Neutron"),
        /** Digits and number punctuation. */
        NUMBER("0123456789.%");

        private final String text;

        InkSample(String text) {
            this.text = text;
        }
    }

    /**
     * The vertical center of the sample's ink relative to the baseline (negative above).
     */
    public static float inkCenter(Font face, FontRenderContext context, InkSample sample) {
        String probe = sample.text;
        // canDisplayUpTo returns -1 only when every character can be shown, so only fully
        // displayable samples are measured by their ink.
        if (face.canDisplayUpTo(probe) < 0) {
            Rectangle2D ink = layout(face, context, probe.toCharArray()).getVisualBounds();
            if (!ink.isEmpty()) {
                // Visual bounds are relative to a baseline at y = 0 with y growing downward, so a
                // center above the baseline comes out negative.
                return (float) ink.getCenterY();
            }
        }
        // Faces that cannot show the sample, or show no ink, center on their line metrics
        LineMetrics band = face.getLineMetrics(probe, context);
        // Example: ascent 10 and descent 3 give (3 - 10) / 2 = -3.5, the midpoint between the top
        // of the ascent and the bottom of the descent.
        return (band.getDescent() - band.getAscent()) / 2;
    }

    /** Shapes {@code text} with the default layout context; equivalent to the char[] form. */
    static GlyphVector layout(Font font, String text) {
        return layout(font, CONTEXT, text.toCharArray());
    }

    /** Shapes the whole character array left to right with the full layout engine. */
    public static GlyphVector layout(Font font, FontRenderContext context, char[] text) {
        return font.layoutGlyphVector(context, text, 0, text.length, Font.LAYOUT_LEFT_TO_RIGHT);
    }

    /**
     * UTF-16 indices of the characters the line could not map to a real glyph, or {@code null}
     * when every character mapped.
     */
    static BitSet missingCharacters(GlyphVector line) {
        Font font = line.getFont();
        int numGlyphs = font.getNumGlyphs();
        BitSet missing = null;
        for (int g = 0; g < line.getNumGlyphs(); g++) {
            int code = line.getGlyphCode(g);
            // The missing glyph counts as absent; Java's invisible glyph codes 0xFFFE and 0xFFFF do not
            boolean absent = (code == font.getMissingGlyphCode() || code != 0x0000FFFE && code != 0x0000FFFF)
                    && (code == font.getMissingGlyphCode() || code < 0 || code >= numGlyphs);
            // Example with 500 glyphs: code 700 is marked absent, 0xFFFF is not, and the font's
            // missing glyph code is always marked.
            if (absent) {
                if (missing == null) {
                    missing = new BitSet();
                }
                // Indices come from the glyph-to-character map, so they refer to positions in the
                // UTF-16 text that was laid out, not to glyph positions.
                missing.set(line.getGlyphCharIndex(g));
            }
        }
        // Returning null instead of an empty set lets callers test for a complete mapping with a
        // single null check.
        return missing;
    }

    /**
     * Whether the font itself has a glyph for the codepoint, checked beyond {@code canDisplay}
     * through both its plain glyph mapping and its shaped layout.
     */
    static boolean hasPhysicalGlyph(Font font, int codePoint) {
        if (!font.canDisplay(codePoint)) {
            return false;
        }
        char[] chars = Character.toChars(codePoint);
        // createGlyphVector maps each character without shaping, catching characters that map to
        // no glyph even though canDisplay accepted them.
        GlyphVector mapped = font.createGlyphVector(CONTEXT, chars);
        if (missingCharacters(mapped) != null) {
            return false;
        }
        GlyphVector line = layout(font, CONTEXT, chars);
        // Shaping must also produce at least one glyph with none missing; an empty run counts as
        // no glyph.
        return line.getNumGlyphs() > 0 && missingCharacters(line) == null;
    }

    /** Total advance width of a laid-out line, in pixels. */
    public static float width(GlyphVector line) {
        // The position after the last glyph holds the pen's end point, so its x is the line's
        // total advance.
        return (float) line.getGlyphPosition(line.getNumGlyphs()).getX();
    }

    /**
     * Rasterizes each glyph of a laid-out line into a shared atlas page and sinks one quad per
     * glyph. A glyph's pen x plus {@code offset}, divided by {@code totalWidth}, picks its tint
     * between {@code from} and {@code to}, so pieces of one line share one gradient.
     *
     * @param rasterScale raster pixels per layout pixel
     * @param snap round glyph origins to whole pixels
     */
    static void draw(UiResources.GlyphSink sink, UiResources resources, GlyphVector line, float x,
                     float baseline, float offset, float totalWidth, float rasterScale,
                     int from, int to, boolean snap) {
        draw(sink, resources, line, x, baseline, offset, totalWidth, rasterScale, from, to, snap,
                128);
    }

    /** {@link #draw} with the raster-size cap exposed. */
    static void draw(UiResources.GlyphSink sink, UiResources resources, GlyphVector line, float x,
                     float baseline, float offset, float totalWidth, float rasterScale,
                     int from, int to, boolean snap, int maxRasterSize) {
        Font font = line.getFont();
        // The raster size is the font size times rasterScale, rounded and clamped to 1 through
        // maxRasterSize. For example, size 12 at scale 2 gives 24, and metricScale is then 0.5.
        float rasterSize = Math.max(1, Math.min(maxRasterSize, Math.round(font.getSize2D() * rasterScale)));
        Font raster = font.deriveFont(rasterSize);
        float metricScale = font.getSize2D() / rasterSize;
        GlyphBatch batch = new GlyphBatch();
        Page page = null;
        UiResources.Texture atlas = null;
        for (int g = 0; g < line.getNumGlyphs(); g++) {
            int glyph = line.getGlyphCode(g);
            // Codes the raster font does not own, such as the invisible 0xFFFE and 0xFFFF, get no
            // quad.
            if (glyph < 0 || glyph >= raster.getNumGlyphs()) {
                continue;
            }
            Rectangle ink = glyph(raster, CONTEXT, glyph).getGlyphPixelBounds(0, CONTEXT, 0, 0);
            // Glyphs with no ink, such as spaces, draw nothing and never cause a page switch.
            if (ink.isEmpty()) {
                continue;
            }
            // Pages cover aligned runs of sixteen codes: glyph 37 falls in the page starting at
            // 32, in slot 5, which is column 1, row 1 of the grid.
            int slot = glyph % FontAtlas.GRID;
            Page current = new Page(raster, glyph - slot);
            // Only a change from the previous glyph's page flushes the batch, so glyphs
            // alternating between two pages cost one draw per switch.
            if (!current.equals(page)) {
                if (atlas != null) {
                    // Submit the previous page's quads before switching textures
                    sink.draw(atlas.handle(), atlas.width(), atlas.height(), batch);
                }
                batch.clear();
                // The resources receive the page as the key and bake as the way to build its
                // texture.
                atlas = resources.texture(current, () -> bake(current));
                page = current;
            }
            Point2D pen = line.getGlyphPosition(g);
            float px = offset + (float) pen.getX();
            // Example: offset 40, pen x 10 and totalWidth 100 give a mix fraction of 0.5; a
            // non-positive totalWidth tints with from.
            int tint = from == to ? from
                    : Theme.mix(from, to, totalWidth > 0 ? px / totalWidth : 0);
            // Only the pen x is snapped. Ink offsets and sizes are converted to layout pixels by
            // metricScale, while the texture rectangle stays in raster pixels and starts one texel
            // inside the slot's cell corner.
            batch.add(x + (snap ? Math.round(px) : px) + ink.x * metricScale,
                    baseline + (float) pen.getY() + ink.y * metricScale,
                    ink.width * metricScale, ink.height * metricScale,
                    slot % 4 * (atlas.width() / 4) + 1,
                    slot / 4 * (atlas.height() / 4) + 1,
                    ink.width, ink.height, tint);
        }
        // The last page's batch is not submitted inside the loop, so it is sent here; a line with
        // no inked glyph sends nothing.
        if (atlas != null) {
            sink.draw(atlas.handle(), atlas.width(), atlas.height(), batch);
        }
    }

    /** A vector holding a single glyph code of the font. */
    public static GlyphVector glyph(Font font, FontRenderContext context, int glyph) {
        return font.createGlyphVector(context, new int[] {glyph});
    }

    /** Turns on text anti-aliasing and fractional metrics for the given graphics. */
    public static void antialiased(Graphics2D context) {
        context.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        context.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /** Rasterizes a page's glyphs in white into a four-by-four grid of equal cells. */
    private static BufferedImage bake(Page page) {
        // The last page of a font can be partial: with 40 glyphs, the page starting at 32 bakes
        // only 8.
        int glyphs = Math.min(FontAtlas.GRID, page.font.getNumGlyphs() - page.firstGlyph);
        GlyphVector[] vectors = new GlyphVector[glyphs];
        Rectangle[] bounds = new Rectangle[glyphs];
        // Cells fit the largest glyph plus a margin
        int cellWidth = 2;
        int cellHeight = 2;
        for (int g = 0; g < glyphs; g++) {
            vectors[g] = FontAtlas.glyph(page.font, CONTEXT, page.firstGlyph + g);
            bounds[g] = vectors[g].getGlyphPixelBounds(0, CONTEXT, 0, 0);
            // Every cell is the page's largest glyph bounds plus two pixels, and never less than 2
            // by 2. All sixteen slots are therefore equal in size, so each can be found from its
            // slot index alone.
            cellWidth = Math.max(cellWidth, bounds[g].width + 2);
            cellHeight = Math.max(cellHeight, bounds[g].height + 2);
        }
        BufferedImage image = new BufferedImage(4 * cellWidth, 4 * cellHeight,
                BufferedImage.TYPE_INT_ARGB);
        GlyphPacking cells = new GlyphPacking(image.getWidth() + 1, image.getHeight() + 1);
        Graphics2D gfx = image.createGraphics();
        try {
            FontAtlas.antialiased(gfx);
            gfx.setColor(Color.WHITE);
            for (int g = 0; g < glyphs; g++) {
                Point cell = cells.place(cellWidth, cellHeight);
                // Subtracting the bounds' origin moves the glyph's inked top-left corner onto the
                // cell's position.
                gfx.drawGlyphVector(vectors[g], cell.x - bounds[g].x, cell.y - bounds[g].y);
            }
        } finally {
            gfx.dispose();
        }
        // Coverage lives in alpha; forcing every texel's colour to white keeps filtered edges from
        // darkening
        int[] texels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < texels.length; i++) {
            texels[i] |= 0x00FFFFFF;
        }
        return image;
    }
}
