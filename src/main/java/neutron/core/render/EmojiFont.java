/*
 * Loads a bundled emoji face lazily, hands out sized copies of it, and shapes emoji clusters so
 * that every cluster yields a drawable run: the full cluster first, then its base character, then
 * a white square.
 */
package neutron.core.render;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.GlyphVector;
import java.io.IOException;

/** The bundled emoji face and the shaper that lays out emoji clusters with it. */
final class EmojiFont {
    private EmojiFont() {
    }

    /** Initialization-on-demand so the face loads only when it is first requested. */
    private static class Loaded {
        /**
         * Loading runs when Loaded is first touched; a failure surfaces there as an initializer
         * error, and the holder stays unusable afterward.
         */
        static final Font FACE = load();

        private static Font load() {
            try {
                return FontAtlas.load(EmojiFont.class.getClassLoader(), "NotoEmoji-Regular");
            } catch (IOException | FontFormatException e) {
                throw new IllegalStateException("Cannot load bundled Noto Emoji", e);
            }
        }
    }

    static Font at(float size) {
        return Loaded.FACE.deriveFont(size);
    }

    /**
     * Lays out a cluster with the given face, falling back to its base character alone and then
     * to a white square.
     */
    static GlyphVector shape(Font font, String cluster) {
        // A trailing zero-width joiner has nothing to join; drop it before layout
        if (cluster.endsWith("\u200d")) {
            cluster = cluster.substring(0, cluster.length() - 1);
        }
        // A cluster that was a joiner alone has nothing left to lay out.
        if (cluster.isEmpty()) return FontAtlas.layout(font, "\u2b1c");
        GlyphVector run = FontAtlas.layout(font, cluster);
        int base = cluster.codePointAt(0);
        int baseEnd = Character.charCount(base);
        // The full run is kept only when the cluster is a single code point or shaped into one
        // glyph, and every character mapped to a real glyph.
        if ((cluster.length() == baseEnd || run.getNumGlyphs() == 1) && FontAtlas.missingCharacters(run) == null) {
            return run;
        }
        // A multi-character cluster that did not fuse into one glyph, or that has missing glyphs,
        // shows its base character alone
        run = FontAtlas.layout(font, cluster.substring(0, baseEnd));
        return FontAtlas.missingCharacters(run) == null ? run : FontAtlas.layout(font, "\u2b1c");
    }
}
