/*
 * Turns published catalog JSON bytes into a read-only map of cosmetic items and a map from asset
 * file paths to their expected byte sizes. parse decodes the bytes as UTF-8, checks that the top
 * level is a list of at most 256 rows, and builds one Item per row. An IOException from require or
 * an IllegalArgumentException from Slot.valueOf drops only that row. Each row collects its asset
 * references in its own map, which is merged into the shared file map only after the row is
 * accepted, so rejected or duplicate rows add no files.
 */
package neutron.core.cosmetics;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import neutron.core.module.config.Json;

/**
 * Bounded parser for the published cosmetic catalog. Rows with an invalid shape are skipped
 * while the remaining items stay available.
 */
public final class PublishedCatalog {
    /**
     * Shared instance with no items and no files, for when no catalog has been parsed.
     */
    public static final PublishedCatalog EMPTY = new PublishedCatalog(Collections.emptyMap(), Collections.emptyMap());

    /**
     * Upload ids must carry the upload_ prefix; DEFAULT_ID allows the same character set with no
     * prefix.
     */
    private static final Pattern ID = Pattern.compile("upload_[a-z0-9_]{1,40}");
    private static final Pattern DEFAULT_ID = Pattern.compile("[a-z0-9_]{1,40}");
    /**
     * Lowercase hex of exactly 64 characters, the length of a SHA-256 digest.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");

    public final Map<String, Item> items;
    /**
     * Maps paths of the form /cosmetics/published/<hash>.<ext> to the declared size of that file.
     */
    final Map<String, Integer> files;

    private PublishedCatalog(Map<String, Item> items, Map<String, Integer> files) {
        this.items = Collections.unmodifiableMap(items);
        this.files = Collections.unmodifiableMap(files);
    }

    /** Parses the whole catalog; invalid rows are dropped and duplicate ids keep the first entry. */
    static PublishedCatalog parse(byte[] bytes) throws IOException {
        Object value;
        try {
            // A decoder from newDecoder throws CharacterCodingException on malformed UTF-8 rather
            // than substituting characters, and that exception leaves this method as an
            // IOException.
            value = Json.parse(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString());
        } catch (Json.ParseException invalid) {
            throw new IOException("Malformed cosmetic catalog");
        }
        // A top level that is not a list, or a list longer than 256 entries, rejects the whole
        // catalog rather than a single row.
        require(value instanceof List && ((List<?>) value).size() <= 256);
        Map<String, Item> items = new LinkedHashMap<>();
        Map<String, Integer> files = new HashMap<>();
        for (Object row : (List<?>) value) {
            try {
                require(row instanceof Map);
                Map<String, Integer> rowFiles = new HashMap<>();
                Item item = new Item((Map<?, ?>) row, rowFiles);
                // The LinkedHashMap keeps catalog order, and a repeated id is ignored together
                // with its files.
                if (items.containsKey(item.id)) continue;
                items.put(item.id, item);
                files.putAll(rowFiles);
            } catch (IOException | IllegalArgumentException ignored) {
                // An invalid row is skipped so the other published items stay usable.
            }
        }
        return new PublishedCatalog(items, files);
    }

    /** True for upload IDs as well as plain default IDs. */
    public static boolean validId(String id) {
        // DEFAULT_ID also matches every upload id and the reserved ids custom and none, so this
        // check is looser than the one Item applies to built-in rows.
        return ID.matcher(id).matches() || DEFAULT_ID.matcher(id).matches();
    }

    public static final class Item {
        public final String id;
        public final Slot slot;
        public final String label;
        public final String model;
        private final List<String> textures;
        private final int delay;
        public final boolean nativeRenderer;
        public final boolean separateFrames;
        public final int atlasFrames;
        public final boolean standardCape;
        final String capeMetadata;
        CapePlayback playback;
        boolean decodingOrFinished;
        private final CapePlayback.Sample firstFrame;

        private Item(Map<?, ?> row, Map<String, Integer> files) throws IOException {
            id = string(row.get("id"));
            boolean builtIn = Boolean.TRUE.equals(row.get("default"));
            // Built-in rows need a plain id that is not reserved, while all other rows need the
            // upload_ prefix.
            require(builtIn
                ? DEFAULT_ID.matcher(id).matches() && !id.startsWith("upload_")
                    && !id.equals("custom") && !id.equals("none")
                : ID.matcher(id).matches());
            slot = Slot.valueOf(string(row.get("slot")).toUpperCase(Locale.ROOT));
            // valueOf accepts the upper-cased name, so this comparison rejects a slot string that
            // matches only after upper-casing.
            require(slot.key.equals(row.get("slot")));
            label = string(row.get("displayName"));
            // author and version are validated but not stored; version must be a whole number from
            // 1 to 4294967295.
            string(row.get("author"));
            integer(row.get("version"), 1, 0xffffffffL);
            nativeRenderer = row.get("native") instanceof Map;
            textures = new ArrayList<>();
            if (nativeRenderer) {
                standardCape = false;
                capeMetadata = null;
                firstFrame = null;
                // Only built-in rows may use the native renderer.
                require(builtIn);
                Map<?, ?> nativeData = (Map<?, ?>) row.get("native");
                atlasFrames = (int) integer(nativeData.get("atlasFrames"), 0, 64);
                delay = (int) integer(nativeData.get("frameMs"), 0, 10000);
                separateFrames = delay > 0;
                Object frames = nativeData.get("textures");
                require(frames instanceof List && ((List<?>) frames).size() <= 64);
                for (Object frame : (List<?>) frames)
                    textures.add(asset(frame, "png", 8 << 20, files));
                // Zero atlas frames requires no textures, and several textures require a positive
                // frameMs, which must then be at least 50 with atlasFrames 1. For example, 3
                // textures, frameMs 100 and atlasFrames 1 pass, but the same textures with frameMs
                // 0 fail.
                require(textures.isEmpty() == (atlasFrames == 0) && (textures.size() <= 1 || separateFrames)
                    && (!separateFrames || (delay >= 50 && atlasFrames == 1)));
                model = nativeData.get("model") == null ? null
                    : asset(nativeData.get("model"), "obj", 1 << 20, files);
                return;
            }
            atlasFrames = 1;
            separateFrames = false;
            model = asset(row.get("model"), "obj", 1 << 20, files);
            textures.add(asset(row.get("texture"), "png", 4 << 20, files));
            Object frameRefs = row.get("frames");
            if (frameRefs != null) {
                require(frameRefs instanceof List && ((List<?>) frameRefs).size() <= 15);
                for (Object frame : (List<?>) frameRefs) textures.add(asset(frame, "png", 4 << 20, files));
            }
            Object animation = row.get("animation");
            if (textures.size() == 1) {
                require(animation == null);
                // A single texture needs no delay, and texture() returns that texture before delay
                // is used.
                delay = 1;
            } else {
                require(animation instanceof Map);
                delay = (int) integer(((Map<?, ?>) animation).get("frameMs"), 50, 10000);
            }
            standardCape = slot == Slot.CAPE && row.get("cape") instanceof Map;
            firstFrame = new CapePlayback.Sample(textures.get(0), 0, 1);
            String metadata = null;
            if (standardCape) {
                Map<?, ?> cape = (Map<?, ?>) row.get("cape");
                // asset registers a file only after the reference validates, so a rejected
                // metadata reference leaves no entry in files.
                if (Boolean.TRUE.equals(cape.get("animated"))) {
                    try {
                        metadata = asset(cape.get("metadata"), "json", 64 << 10, files);
                    } catch (IOException ignored) {
                        // Invalid animation metadata leaves the cape static instead of dropping the item.
                    }
                }
            }
            capeMetadata = metadata;
        }

        /**
         * nanoTime has an arbitrary origin, so this time is meaningful only for comparison with
         * other values from the same clock.
         */
        public CapePlayback.Sample cape() { return capeAt(System.nanoTime() / 1_000_000L); }

        CapePlayback.Sample capeAt(long now) {
            return capeMetadata == null ? firstFrame
                : CosmeticAssets.sampleCape(this, now, firstFrame);
        }

        public List<String> textureKeys() { return Collections.unmodifiableList(textures); }

        public String texture(double time) {
            if (textures.isEmpty()) return null;
            if (textures.size() == 1) return textures.get(0);
            // For a time of 0.25 s, a delay of 100 ms and 3 textures, floor(2.5) is 2, which
            // selects frame 2. floorMod keeps negative times in range: -0.05 s gives -1, which
            // maps to frame 2.
            int frame = Math.floorMod((long) Math.floor(time * 1000.0 / delay), textures.size());
            return textures.get(frame);
        }
    }

    static String asset(Object value, String extension, int max, Map<String, Integer> files) throws IOException {
        CosmeticAssets.Entry entry = assetEntry(value, max);
        // The returned key omits the extension, so the same hash used as png and obj yields one
        // key but two file entries.
        String key = "published/" + entry.hash;
        files.put("/cosmetics/" + key + "." + extension, entry.size);
        return key;
    }

    static CosmeticAssets.Entry assetEntry(Object value, int max) throws IOException {
        require(value instanceof Map);
        Map<?, ?> ref = (Map<?, ?>) value;
        String hash = string(ref.get("sha256"));
        require(HASH.matcher(hash).matches());
        // Because max is at most an int, the cast cannot overflow once the range check passes.
        return new CosmeticAssets.Entry(hash, (int) integer(ref.get("size"), 1, max));
    }

    private static String string(Object value) throws IOException {
        require(value instanceof String);
        String text = (String) value;
        // Text must not be blank, must be at most 80 chars, and must contain no ISO control
        // characters.
        require(!text.trim().isEmpty() && text.length() <= 80 && text.chars().noneMatch(Character::isISOControl));
        return text;
    }

    static long integer(Object value, long min, long max) throws IOException {
        require(value instanceof Number);
        double number = ((Number) value).doubleValue();
        // Comparing with rint rejects fractional values: 3.0 passes, 3.5 fails.
        require(number == Math.rint(number) && number >= min && number <= max);
        return (long) number;
    }

    private static void require(boolean condition) throws IOException {
        // Every validation failure shares this message, so callers cannot tell which check failed.
        if (!condition) throw new IOException("Invalid published cosmetic");
    }
}
