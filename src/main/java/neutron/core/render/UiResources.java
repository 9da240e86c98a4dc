/*
 * Caches and draws UI resources: fonts chosen by role, shaped text runs, wordmarks, image
 * textures, a video frame and the theme atom. Text goes through textLayout, which shapes it with
 * shape and plainRuns into runs of glyph vectors, splitting out emoji and swapping in
 * per-code-point fallback faces, before drawText or drawGameText hand each run to FontAtlas.draw.
 * Textures are uploaded through the TextureStore and kept in an access-ordered map bounded by
 * entry count and a pixel budget; evicted or replaced handles are always retired back to the
 * store. The caches are plain maps with no locking, so calls are expected from one thread, and
 * clear releases everything.
 */
package neutron.core.render;

import java.awt.Font;
import java.awt.font.GlyphVector;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import neutron.core.text.TextClusters;
import neutron.spi.GameText;

public final class UiResources {
    /**
     * Shaped layouts kept before the least recently used is dropped.
     */
    private static final int MAX_TEXT_LAYOUTS = 512;
    /**
     * Serves two limits: texts longer than this are shaped but never cached, and at most this many
     * textures stay uploaded.
     */
    private static final int MAX_CACHED_TEXT = 256;
    /**
     * Bounds each per-sample ink-center map and the wordmark run cache.
     */
    private static final int MAX_LABEL_METRICS = 64;
    public static final String THEME_ATOM = "neutron/ui/neutronmc.svg";

    /**
     * An uploaded store handle with its size; area is what counts against the texture pixel
     * budget, which for thumbnails is the mip pixel count rather than width times height.
     */
    static final class Texture {
        private final Object handle;
        private final int width, height;
        private final long area;

        Texture(Object handle, int width, int height, long area) {
            this.area = area;
            this.handle = handle;
            this.width = width;
            this.height = height;
        }

        Object handle() { return handle; }

        int width() { return width; }

        int height() { return height; }

        long area() { return area; }
    }

    private final ClassLoader assets;
    private final ThemeAtom themeAtom;
    private final TextureStore store;
    private final Map<String, Font> faces = new HashMap<>();
    private final Map<String, Font> systemFaces = new HashMap<>();
    private String family = SystemFonts.NEUTRON;
    /**
     * One access-ordered map per ink sample, so eviction in inkCenter drops the least recently
     * used font.
     */
    private final Map<FontAtlas.InkSample, Map<Font, Float>> inkCenters = new EnumMap<>(FontAtlas.InkSample.class);
    private final Map<TextKey, GlyphVector> wordmarks = new HashMap<>();
    /**
     * Access order (third constructor argument true) makes the first key the least recently used,
     * which is what textLayout evicts.
     */
    private final Map<TextKey, TextLayout> textLayouts = new LinkedHashMap<TextKey, TextLayout>(64, .75f, true);
    /**
     * Also access-ordered, so iterating values in texture yields the least recently used textures
     * first.
     */
    private final LinkedHashMap<Object, Texture> textures = new LinkedHashMap<Object, Texture>(64, .75f, true);
    private final Map<Integer, Font> fallbackFaces = new HashMap<>();
    private final Map<Font, Map<Float, Font>> fallbackSizes = new HashMap<>();
    /**
     * Running sum of area over the textures map; retireNext and texture keep it in step.
     */
    private long pixels;
    private java.awt.image.BufferedImage videoImage;
    private Texture videoTexture;
    final Runnable releaseVideo = this::clearVideo;
    private boolean fallbackCatalogReady;

    /**
     * The image is compared by identity, so a new frame object retires the previous handle before
     * uploading, while repeated calls with the same object reuse the texture.
     */
    Texture video(java.awt.image.BufferedImage image) {
        if (image != videoImage) {
            clearVideo();
            var handle = java.util.Objects.requireNonNull(store.upload(image), "null video texture");
            videoTexture = new Texture(handle, image.getWidth(), image.getHeight(), (long) image.getWidth() * image.getHeight());
            videoImage = image;
        }
        return videoTexture;
    }

    private void clearVideo() {
        if (videoTexture != null) store.retire(videoTexture.handle());
        videoTexture = null;
        videoImage = null;
    }

    /**
     * Returns primary until system faces are ready; after that the first installed physical face
     * with a real glyph for the code point is remembered, including a null result when none has
     * one, and its size-matched derivation is cached per face and size.
     */
    Font fallback(Font primary, int codePoint) {
        if (!SystemFonts.facesReady()) return primary;
        if (!fallbackFaces.containsKey(codePoint)) {
            Font selected = null;
            for (var candidate : SystemFonts.installedFaces()) {
                if (SystemFonts.isPhysical(candidate) && FontAtlas.hasPhysicalGlyph(candidate, codePoint)) {
                    selected = candidate;
                    break;
                }
            }
            fallbackFaces.put(codePoint, selected);
        }
        var selected = fallbackFaces.get(codePoint);
        return selected == null ? primary : fallbackSizes.computeIfAbsent(selected, face -> new HashMap<>()).computeIfAbsent(primary.getSize2D(), size -> selected.deriveFont(size));
    }

    public UiResources(ClassLoader assets, TextureStore store) {
        this(assets, store, ThemeAtom.BUNDLED);
    }

    UiResources(ClassLoader assets, TextureStore store, ThemeAtom themeAtom) {
        this.themeAtom = themeAtom;
        this.assets = assets;
        this.store = store;
    }

    Font font(String face, float size) {
        // Rejects NaN, infinities, zero and negatives before any lookup or derivation.
        if (!Float.isFinite(size) || size <= 0) throw new IllegalArgumentException("Invalid font size");
        var selected = systemFace(face);
        return (selected == null ? bundledFont(face) : selected).deriveFont(size);
    }

    public String textFamily() { return family; }

    /**
     * System faces are resolved per family, so changing the family drops them and the next
     * systemFace call looks them up again.
     */
    public void textFamily(String name) {
        if (java.util.Objects.equals(name, family)) return;
        family = name;
        systemFaces.clear();
    }

    /**
     * True only for the game family on a plain, customizable role; styled roles keep the bundled
     * or system faces.
     */
    public boolean usesGameFont(String role) { return SystemFonts.MINECRAFT.equals(family) && customizable(role) && !isStyledFace(role); }

    private static boolean customizable(String role) {
        return !"icons".equals(role) && !role.startsWith("mono") && !isWordmark(role);
    }

    public static boolean isStyledFace(String role) {
        return "italic".equals(role) || "strong".equals(role) || "bold-italic".equals(role)
            || "semibold-italic".equals(role)
            || "mono-bold".equals(role) || "mono-italic".equals(role) || "mono-bold-italic".equals(role);
    }

    private static int faceStyle(String role) {
        // Any role containing bold, plus strong and tile-name, is bold; a trailing italic adds
        // italic, so mono-bold-italic gives BOLD | ITALIC and tile-name gives BOLD.
        int style = role.contains("bold") || "strong".equals(role) || "tile-name".equals(role) ? java.awt.Font.BOLD : java.awt.Font.PLAIN;
        return role.endsWith("italic") ? style | java.awt.Font.ITALIC : style;
    }

    public Font bundledFont(String role) { return faces.computeIfAbsent(role, this::loadFont); }

    private Font systemFace(String role) {
        // The two built-in family names and non-customizable roles (icons, mono roles, wordmarks)
        // never use a system face, so callers fall back to bundled fonts.
        if (SystemFonts.NEUTRON.equals(family) || SystemFonts.MINECRAFT.equals(family) || !customizable(role)) return null;
        // containsKey rather than a null check so a family lacking the style is remembered as null
        // and not looked up again.
        if (!systemFaces.containsKey(role)) {
            var base = SystemFonts.face(family, faceStyle(role));
            systemFaces.put(role, base == null ? null : withKerning(base));
        }
        return systemFaces.get(role);
    }

    public Font selectedFont(String role, float size) {
        var selected = systemFace(role);
        return selected == null ? null : selected.deriveFont(size);
    }

    public float inkCenter(Font font, FontAtlas.InkSample sample) {
        var centers = inkCenters.computeIfAbsent(sample, key -> new LinkedHashMap<Font, Float>(16, .75f, true));
        var cached = centers.get(font);
        if (cached != null) return cached;
        // At the limit the least recently used font for this sample is removed before the new
        // center is measured and stored.
        if (centers.size() >= MAX_LABEL_METRICS) centers.remove(centers.keySet().iterator().next());
        var center = FontAtlas.inkCenter(font, FontAtlas.CONTEXT, sample);
        centers.put(font, center);
        return center;
    }

    /**
     * Cache key of font plus text; Font.equals compares size and style too, so the same string at
     * two sizes gets separate entries.
     */
    private static final class TextKey {
        private final Font font;
        private final String text;

        TextKey(Font font, String text) { this.font = font; this.text = text; }

        @Override public boolean equals(Object other) {
            if (!(other instanceof TextKey key)) return false;
            return font.equals(key.font) && text.equals(key.text);
        }

        @Override public int hashCode() { return 31 * font.hashCode() + text.hashCode(); }
    }

    static final class TextLayout {
        final java.util.List<GlyphVector> runs;
        final float width;

        TextLayout(java.util.List<GlyphVector> runs) {
            this.runs = runs;
            float advance = 0;
            // Width is the sum of the run advances, so mixed primary, fallback and emoji runs
            // measure as one line.
            for (var run : runs) advance += FontAtlas.width(run);
            width = advance;
        }
    }

    TextLayout textLayout(Font primary, String text) {
        // Layouts shaped before system faces were ready used primary for missing glyphs, so they
        // are dropped once when fallbacks become available and get reshaped on demand.
        if (!fallbackCatalogReady && SystemFonts.facesReady()) {
            fallbackCatalogReady = true;
            textLayouts.clear();
        }
        if (text.length() > MAX_CACHED_TEXT) return new TextLayout(shape(primary, text));
        var key = new TextKey(primary, text);
        var cached = textLayouts.get(key);
        if (cached != null) return cached;
        // Evicts the least recently used layout when full; the lookup just above has already
        // refreshed a hit's position.
        if (textLayouts.size() >= MAX_TEXT_LAYOUTS) textLayouts.remove(textLayouts.keySet().iterator().next());
        var layout = new TextLayout(shape(primary, text));
        textLayouts.put(key, layout);
        return layout;
    }

    public float textWidth(Font font, String text) { return textLayout(font, text).width; }

    /// Full-mark faces encode their proportions in the face itself
    public static boolean isWordmark(String face) {
        return "wordmark".equals(face) || "title-wordmark".equals(face);
    }

    private GlyphVector wordmarkRun(String face, float size, String text) {
        var font = font(face, size);
        var key = new TextKey(font, text);
        var run = wordmarks.get(key);
        if (run == null) {
            run = FontAtlas.layout(font, text);
            // The whole cache is cleared at the limit rather than evicting one entry.
            if (wordmarks.size() >= MAX_LABEL_METRICS) wordmarks.clear();
            wordmarks.put(key, run);
        }
        return run;
    }

    /// Advance width of `text` laid out in a wordmark face
    public float wordmarkWidth(String face, float size, String text) {
        return FontAtlas.width(wordmarkRun(face, size, text));
    }

    /// Draws `text` in a wordmark face, vertically centered on `centerY`
    /// by the face's wordmark ink center
    public void drawWordmark(GlyphSink sink, String face, float size, String text, float x, float centerY, float rasterScale, int tint) {
        if (text.isEmpty()) return;
        var run = wordmarkRun(face, size, text);
        // Subtracting the face's wordmark ink center from centerY puts the baseline where the ink
        // is vertically centered.
        float baseline = centerY - inkCenter(run.getFont(), FontAtlas.InkSample.WORDMARK);
        FontAtlas.draw(sink, this, run, x, baseline, 0, FontAtlas.width(run), rasterScale, tint, tint, false, 512);
    }

    public void drawText(GlyphSink sink, Font font, String text, float x, float baseline,
        float rasterScale, int from, int to, boolean snap) {
        var layout = textLayout(font, text);
        float offset = 0;
        // Every run gets its own offset within the line along with the full line width and the
        // same from and to values.
        for (var run : layout.runs) {
            FontAtlas.draw(sink, this, run, x, baseline, offset, layout.width, rasterScale, from, to, snap);
            offset += FontAtlas.width(run);
        }
    }

    private java.util.List<GlyphVector> shape(Font primary, String text) {
        // findEmoji returns the text length when no emoji remains, which both ends the loop and
        // selects the no-emoji fast path.
        int emojiStart = TextClusters.findEmoji(text, 0);
        if (emojiStart == text.length()) return plainRuns(primary, text);
        var runs = new java.util.ArrayList<GlyphVector>();
        var emoji = EmojiFont.at(primary.getSize2D());
        int cursor = 0;
        // Alternates plain and emoji runs: text before each emoji cluster is shaped with
        // fallbacks, then the cluster up to emojiEnd is shaped in the emoji font at the primary
        // size.
        while (emojiStart < text.length()) {
            if (cursor < emojiStart) runs.addAll(plainRuns(primary, text.substring(cursor, emojiStart)));
            cursor = TextClusters.emojiEnd(text, emojiStart);
            runs.add(EmojiFont.shape(emoji, text.substring(emojiStart, cursor)));
            emojiStart = TextClusters.findEmoji(text, cursor);
        }
        if (cursor < text.length()) runs.addAll(plainRuns(primary, text.substring(cursor)));
        return runs;
    }

    private java.util.List<GlyphVector> plainRuns(Font primary, String text) {
        var whole = FontAtlas.layout(primary, text);
        var missing = FontAtlas.missingCharacters(whole);
        // Fast path: one run when the primary face reports no missing characters and can display
        // the whole string.
        if (missing == null && primary.canDisplayUpTo(text) < 0) return Collections.singletonList(whole);
        var runs = new java.util.ArrayList<GlyphVector>();
        var current = primary;
        int start = 0;
        int cp;
        // Walks by code point so surrogate pairs stay whole; a character flagged missing at its
        // char index, or not displayable, is sent to fallback, and consecutive characters
        // resolving to the same face share a run, so "ab中c" with 中 missing gives runs ab, 中, c.
        for (int i = 0; i < text.length(); i += Character.charCount(cp)) {
            cp = text.codePointAt(i);
            var selected = (missing != null && missing.get(i)) || !primary.canDisplay(cp) ? fallback(primary, cp) : primary;
            if (selected.equals(current)) continue;
            if (start < i) runs.add(FontAtlas.layout(current, text.substring(start, i)));
            current = selected;
            start = i;
        }
        // The last pending run is always flushed, including the whole text when no face change
        // happened.
        runs.add(FontAtlas.layout(current, text.substring(start)));
        return runs;
    }

    /**
     * Shared by measuring and drawing: with null callbacks it only sums widths, otherwise it also
     * draws each native literal and emoji at its offset in game-scaled units.
     */
    private float gameRuns(GameText game, float size, String text, NativeRun nativeRun, EmojiRun emojiRun) {
        float offset = 0, scale = GameText.scale(size);
        int cursor = 0;
        var prefix = "";
        while (cursor < text.length()) {
            int emoji = TextClusters.findEmoji(text, cursor);
            if (emoji > cursor) {
                var literal = text.substring(cursor, emoji);
                // text presentation selectors are stripped from native runs
                if (literal.indexOf('\uFE0E') >= 0) literal = literal.replace("\uFE0E", "");
                // The formatting still active from the previous literal is prepended so native
                // text after an emoji keeps its colour and styles.
                var draw = prefix.isEmpty() ? literal : prefix + literal;
                if (nativeRun != null) nativeRun.draw(draw, offset);
                // When drawing, the final literal needs no measuring because drawGameText ignores
                // the returned width.
                if (emoji == text.length() && nativeRun != null) return offset;
                offset += game.width(draw) * scale;
                if (emoji == text.length()) return offset;
                // active format codes carry over into the following runs
                if (draw.indexOf('\u00A7') >= 0) prefix = activeFormatting(draw);
            }
            cursor = TextClusters.emojiEnd(text, emoji);
            // Emoji clusters are shaped through textLayout in the emoji font at the unscaled size
            // and only the first run is drawn; the prefix is passed so the emoji callback can
            // colour it.
            var emojiLayout = textLayout(EmojiFont.at(size), text.substring(emoji, cursor));
            if (emojiRun != null) emojiRun.draw(emojiLayout.runs.get(0), offset, prefix);
            offset += emojiLayout.width;
        }
        return offset;
    }

    public float gameWidth(GameText game, float size, String text) {
        return gameRuns(game, size, text, null, null);
    }

    public void drawGameText(GameText game, float size, String text, NativeRun nativeRun,
        GlyphSink sink, float x, float top, float rasterScale, int color, boolean shadow) {
        float scale = GameText.scale(size);
        gameRuns(game, size, text, nativeRun, (glyph, offset, prefix) -> {
            // Centers the emoji's visual bounds on a line four scaled units below top.
            float baseline = top + 4 * scale - (float) glyph.getVisualBounds().getCenterY();
            int textColor = formattedColor(prefix, color);
            if (shadow) {
                // Keeps alpha and divides each colour channel by four; masking with 0xFCFCFC first
                // stops bits shifting into the next channel, so opaque white 0xFFFFFFFF becomes
                // 0xFF3F3F3F, drawn one scaled unit right and down.
                int shadowColor = textColor & 0xFF000000 | (textColor & 0xFCFCFC) >>> 2;
                FontAtlas.draw(sink, this, glyph, x + offset + scale, baseline + scale, 0, 0,
                    rasterScale, shadowColor, shadowColor, false);
            }
            FontAtlas.draw(sink, this, glyph, x + offset, baseline, 0, 0,
                rasterScale, textColor, textColor, false);
        });
    }

    private interface EmojiRun { void draw(GlyphVector glyph, float offset, String prefix); }

    @FunctionalInterface
    public interface NativeRun { void draw(String text, float offset); }

    /**
     * Replays section-sign codes in order: a colour or r code resets the active set, colours and
     * style codes are appended once each, so "§a§lHi§r§o" ends as "§o"; a trailing section sign
     * with no code after it is ignored.
     */
    private static String activeFormatting(String text) {
        var active = new StringBuilder();
        int index = text.indexOf('\u00A7');
        while (index >= 0 && index + 1 < text.length()) {
            char format = Character.toLowerCase(text.charAt(index + 1));
            if ("0123456789abcdefr".indexOf(format) >= 0) active.setLength(0);
            if ("0123456789abcdefklmno".indexOf(format) >= 0
                && active.indexOf(String.valueOf(format)) < 0) active.append('\u00A7').append(format);
            index = text.indexOf('\u00A7', index + 2);
        }
        return active.toString();
    }

    private static int formattedColor(String prefix, int color) {
        if (prefix.isEmpty()) return color;
        // Only the first code decides the colour; a style code such as l is not a hex digit and
        // leaves color unchanged.
        int code = Character.digit(prefix.charAt(1), 16);
        if (code < 0) return color;
        // Bit 3 adds 85 to every channel and bits 2, 1 and 0 add 170 to red, green and blue; code
        // 6 gets an extra 85 red, so 6 yields 255, 170, 0, while alpha always comes from color.
        int base = (code >> 3) * 85;
        int red = base + ((code >> 2) & 1) * 170 + (code == 6 ? 85 : 0);
        int green = base + ((code >> 1) & 1) * 170;
        int blue = base + (code & 1) * 170;
        return color & 0xFF000000 | red << 16 | green << 8 | blue;
    }

    private Font loadFont(String face) {
        String name;
        // Base roles map to bundled resource names; derived roles recurse to a base role and add
        // italic, a style or a width attribute, and unknown roles throw.
        switch (face) {
            case "bold" -> name = "Figtree-ExtraBold";
            case "strong" -> { return loadFont("bold"); }
            case "italic" -> { return loadFont("medium").deriveFont(java.awt.Font.ITALIC); }
            case "semibold-italic" -> { return loadFont("tile-name").deriveFont(java.awt.Font.ITALIC); }
            case "bold-italic" -> { return loadFont("bold").deriveFont(java.awt.Font.ITALIC); }
            case "mono",
                "hud-mono", "key" -> name = "JetBrainsMono-Regular";
            case "mono-bold", "mono-italic", "mono-bold-italic" -> {
                return loadFont("mono").deriveFont(faceStyle(face));
            }
            case "icons" -> name = "fa-solid-900";
            case "regular" -> name = "Figtree-Regular";
            case "medium" -> name = "Figtree-Medium";
            case "title-wordmark" -> { return loadFont("bold").deriveFont(Collections.singletonMap(java.awt.font.TextAttribute.WIDTH, java.awt.font.TextAttribute.WIDTH_SEMI_CONDENSED)); }
            case "wordmark" -> { return loadFont("bold").deriveFont(Collections.singletonMap(java.awt.font.TextAttribute.WIDTH, java.awt.font.TextAttribute.WIDTH_CONDENSED)); }
            case "tile-name" -> name = "Figtree-SemiBold";
            default -> throw new IllegalArgumentException("Unknown font face " + face);
        }
        try {
            return withKerning(FontAtlas.load(assets, name));
        } catch (java.io.IOException | java.awt.FontFormatException exception) {
            throw new IllegalStateException("Cannot load bundled font " + name, exception);
        }
    }

    private static Font withKerning(Font font) {
        // Every bundled and system face gets kerning switched on before any sizes are derived from
        // it.
        return font.deriveFont(Collections.singletonMap(java.awt.font.TextAttribute.KERNING, java.awt.font.TextAttribute.KERNING_ON));
    }

    private java.io.InputStream open(String path) throws java.io.IOException {
        // A missing resource becomes an IOException so image reports it as a decode failure.
        var stream = assets.getResourceAsStream(path);
        if (stream == null) throw new java.io.IOException("Missing resource " + path);
        return stream;
    }

    /// Opens hosted cosmetic images; content still pending reads as absent
    private static final class HostedImages {
        static java.io.InputStream open(String key) throws java.io.IOException {
            try {
                return neutron.core.cosmetics.CosmeticAssets.open("/" + key);
            } catch (neutron.core.cosmetics.CosmeticAssets.Pending pending) {
                // Content that is still pending yields null, which makes texture return null
                // without caching, so a later call tries again.
                return null;
            }
        }
    }

    public void drawThemeAtom(GlyphSink sink, float x, float y, float side, double sx, double sy, int tint) {
        drawThemeAtom(sink, x, y, side, new UiSubmission.Pose(sx, 0, 0, 0, sy, 0), tint);
    }

    void drawThemeAtom(GlyphSink sink, float x, float y, float side, UiSubmission.Pose pose, int tint) {
        double sx = pose.xx(), sy = pose.yy();
        // Snapping to device pixels is only possible for an axis-aligned pose with positive finite
        // scales and a finite translation.
        boolean snap = pose.xy() == 0 && pose.yx() == 0 && sx > 0 && sy > 0
            && Double.isFinite(sx) && Double.isFinite(sy) && Double.isFinite(pose.dx()) && Double.isFinite(pose.dy());
        // Rasterizes at the device pixel size (at least one) and caches one texture per size under
        // THEME_ATOM#pixels.
        int pixels = Math.max(1, (int) Math.round(side * (snap ? Math.min(sx, sy) : 1)));
        var atom = texture(THEME_ATOM + "#" + pixels, () -> themeAtom.rasterize(pixels));
        if (atom == null) return;
        float width = side, height = side;
        if (snap) {
            // Rounds the device-space top-left of a pixels-sized square centred on the box, then
            // maps it back; x 10, side 16, sx 1.5 and dx 0 give pixels 24, left round(27 - 12) =
            // 15, so x stays 10 and width 16.
            long left = Math.round(pose.dx() + (x + side * .5) * sx - pixels * .5);
            long top = Math.round(pose.dy() + (y + side * .5) * sy - pixels * .5);
            x = (float) ((left - pose.dx()) / sx); y = (float) ((top - pose.dy()) / sy);
            width = (float) (pixels / sx); height = (float) (pixels / sy);
        }
        var quad = new GlyphBatch();
        quad.add(x, y, width, height, 0, 0, pixels, pixels, tint);
        sink.draw(atom.handle(), pixels, pixels, quad);
    }

    Texture image(String path) {
        // A leading slash is stripped so "/a.png" and "a.png" share one cache entry.
        var key = path.startsWith("/") ? path.substring(1) : path;
        return texture(key, () -> {
            try (var stream = key.startsWith("cosmetics/") ? HostedImages.open(key) : open(key)) {
                if (stream == null) return null;
                var image = javax.imageio.ImageIO.read(stream);
                // ImageIO.read returns null for formats it cannot read, which is turned into the
                // same decode error.
                if (image == null) throw new java.io.IOException("Unsupported image format");
                return image;
            } catch (java.io.IOException exception) {
                throw new IllegalArgumentException("Cannot decode image " + key, exception);
            }
        });
    }

    Texture texture(Object key, Supplier<java.awt.image.BufferedImage> bake) {
        return texture(key, bake, false);
    }

    Texture thumbnail(java.awt.image.BufferedImage image) {
        // Keyed by the image object itself, which BufferedImage compares by identity, and sized by
        // its mip pixels.
        return texture(image, () -> image, true);
    }

    private Texture texture(Object key, Supplier<java.awt.image.BufferedImage> bake, boolean thumbnail) {
        // A hit refreshes the entry's recency; a null bake result is returned without caching or
        // evicting anything.
        var cached = textures.get(key);
        if (cached != null) return cached;
        var image = bake.get();
        if (image == null) return null;
        long area = thumbnail
            ? TextureStore.mipPixels(image.getWidth(), image.getHeight())
            : (long) image.getWidth() * image.getHeight();
        var oldest = textures.values().iterator();
        // one texture can exceed the pixel budget; the pixel budget bounds
        // growth, never first use of the texture the caller is rendering
        while (oldest.hasNext() && (textures.size() >= MAX_CACHED_TEXT || pixels + area > 4194304L)) {
            retireNext(oldest);
        }
        // A null handle from the store fails here, before the cache or the pixel count is changed.
        var handle = java.util.Objects.requireNonNull(
            thumbnail ? store.uploadThumbnail(image) : store.upload(image),
            "null texture handle");
        var uploaded = new Texture(handle, image.getWidth(), image.getHeight(), area);
        textures.put(key, uploaded);
        pixels += area;
        return uploaded;
    }

    /**
     * Retires the store handle, removes the entry through the iterator and takes its area off the
     * pixel count, keeping both in step.
     */
    private void retireNext(java.util.Iterator<Texture> entries) {
        var entry = entries.next();
        store.retire(entry.handle());
        entries.remove();
        pixels -= entry.area();
    }

    public void clear() {
        clearVideo();
        // Goes through retireNext so every texture handle is retired and the pixel count returns
        // to zero.
        for (var entries = textures.values().iterator(); entries.hasNext();) {
            retireNext(entries);
        }
        faces.clear();
        systemFaces.clear();
        inkCenters.clear();
        wordmarks.clear();
        textLayouts.clear();
        fallbackSizes.clear();
    }

    @FunctionalInterface
    public interface GlyphSink { void draw(Object texture, int width, int height, GlyphBatch batch); }
}
